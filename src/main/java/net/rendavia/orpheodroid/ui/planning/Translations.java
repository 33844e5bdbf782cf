/*
 * One text in English, French, Spanish and German, with getName choosing among them by language
 * code.
 */
package net.rendavia.orpheodroid.ui.planning;

/**
 * Un texte en quatre langues (en, fr, es, de).
 */
public class Translations {
	private String en;
	private String fr;
	private String es;
	private String de;

	public String getEn() {
		return en;
	}

	public String getFr() {
		return fr;
	}

	public String getEs() {
		return es;
	}

	public String getDe() {
		return de;
	}

	/** The text in the language of that code, or null for another language. */
	public String getName(String language) {
		// Matching is exact and case-sensitive: "fr" gives the French text, while "FR", "fr-FR" or
		// null give null.
		if ("en".equals(language))
			return en;
		if ("fr".equals(language))
			return fr;
		if ("es".equals(language))
			return es;
		if ("de".equals(language))
			return de;
		return null;
	}
}
