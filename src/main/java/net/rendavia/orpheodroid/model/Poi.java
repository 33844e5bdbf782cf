/*
 * An unchanging point of interest: a numeric code, a PoiType that picks its player, an AR flag,
 * and the relative path, filename and title that locate and label its media. All fields are set in
 * the constructor and only read afterwards through getters.
 */
package net.rendavia.orpheodroid.model;

/**
 * Point d'interet du site, ouvert dans le lecteur de son type.
 */
public class Poi {
	public enum PoiType {
		VIDEO, AUDIO, TEXT, HTML, KRPANO, INFO, GAME, DIAPORAMA
	}

	private int mCode;
	private PoiType mType;
	private boolean mAR;
	private String mRelativePath;
	private String mFilename;
	private String mTitle;

	public Poi(int code, PoiType type, boolean isAR, String relativePath,
			String filename, String title) {
		mCode = code;
		mType = type;
		mAR = isAR;
		mRelativePath = relativePath;
		mFilename = filename;
		mTitle = title;
	}

	public int getCode() {
		return mCode;
	}

	public PoiType getType() {
		return mType;
	}

	public boolean isAR() {
		return mAR;
	}

	public String getRelativePath() {
		return mRelativePath;
	}

	public String getFilename() {
		return mFilename;
	}

	public String getTitle() {
		return mTitle;
	}
}
