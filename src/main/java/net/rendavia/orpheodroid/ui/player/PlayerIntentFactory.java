/*
 * Builds the Intent that opens a point of interest in a player screen, choosing the target
 * activity from the Poi's AR flag and then its type. File locations are made by joining the site
 * directory, the Poi's relative path and its filename, with the Site read from the
 * OrpheoApplication instance. Whenever an Intent is built, the Poi's code is stored in
 * OrpheoApplication.lastPoiCodePlayed. A null Poi, a type no branch handles, or a missing INFO
 * file all give null.
 */
package net.rendavia.orpheodroid.ui.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.game.GameActivity;
import net.rendavia.orpheodroid.ui.html.HTMLActivity;
import net.rendavia.orpheodroid.ui.player.ar.MarkerActivity;

public class PlayerIntentFactory {
	private Context mContext = null;
	
	/**
	 * The context's application context must be an OrpheoApplication, or the casts in the video,
	 * HTML, KRPANO, INFO and GAME branches throw ClassCastException.
	 */
	public PlayerIntentFactory(Context context) {
		mContext = context;
	}
	
	public Intent createPlayerIntent(Poi poi) {
		Intent i = null;

		if(poi != null) {
			// AR is tested before any type, so an AR Poi always opens MarkerActivity, whatever its
			// type.
			if(poi.isAR())  {
				i = new Intent(mContext, MarkerActivity.class);
				i.putExtra("PoiCode", poi.getCode());
			} else if(Poi.PoiType.VIDEO.compareTo(poi.getType()) == 0) {
				Site site = ((OrpheoApplication)mContext.getApplicationContext()).getSite();
				String path = poi.getRelativePath();
				// Only the video branch strips a leading "./". For example, "./videos/" becomes
				// "videos/", so it joins straight onto the site directory string.
				if(path.startsWith("./")) path = path.substring(2);

				if(site.getConf().isSiteUseDefaultAndroidPlayer()) {
					//externe player
					i = new Intent();
					i.setAction(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(new File(site.getConf().getSiteDirString()+path+poi.getFilename())), "video/*");
					
				}
				else {
					//interne player
					Log.e("DEBUG","CREATE PLAYER VIDEO INTENT");
					i = new Intent(mContext, MoviePlayerActivity.class);
					// With CLEAR_TOP, activities above an existing MoviePlayerActivity in the task
					// are finished instead of a second copy being stacked.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("Title", poi.getTitle());
					i.putExtra("PoiCode", poi.getCode());
				}
			} else if(Poi.PoiType.AUDIO.compareTo(poi.getType()) == 0) {
				//interne player obligatoire
				Log.e("DEBUG","CREATE PLAYER AUDIO INTENT");
				i = new Intent(mContext, AudioPlayerActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				i.putExtra("PoiCode", poi.getCode());

			} else if(Poi.PoiType.TEXT.compareTo(poi.getType()) == 0) {
				//interne player obligatoire
				i = new Intent(mContext, TextPlayerActivity.class);
				i.putExtra("PoiCode", poi.getCode());

			} else if(Poi.PoiType.HTML.compareTo(poi.getType()) == 0) {
				//HTML
				Site site = ((OrpheoApplication)mContext.getApplicationContext()).getSite();
				i = new Intent(mContext, HTMLActivity.class);
				i.putExtra("PoiCode", poi.getCode());
				i.putExtra("URL", site.getConf().getSiteDirString()+poi.getRelativePath()+poi.getFilename());
			} else if(Poi.PoiType.KRPANO.compareTo(poi.getType()) == 0) {
				//HTML
				Site site = ((OrpheoApplication)mContext.getApplicationContext()).getSite();

				i = new Intent(mContext, HTMLActivity.class);
				i.putExtra("PoiCode", poi.getCode());
				Log.e("DEBUG","PLAYER INTENT KRPANO "+site.getConf().getSiteDirString()+poi.getRelativePath()+poi.getFilename().replace(".zip","")+"/virtualtour.html");
				// The archive name minus ".zip" is taken as an unpacked folder. For example,
				// "tour.zip" gives "<siteDir><relPath>tour/virtualtour.html". replace removes
				// every ".zip" in the name, not only the suffix.
				i.putExtra("URL", site.getConf().getSiteDirString()+poi.getRelativePath()+poi.getFilename().replace(".zip","")+"/virtualtour.html");
			} else if(Poi.PoiType.INFO.compareTo(poi.getType()) == 0) {
				//info activity (html)
				Site site = ((OrpheoApplication)mContext.getApplicationContext()).getSite();

				i = new Intent(mContext, HTMLActivity.class);
				i.putExtra("PoiCode", poi.getCode());
				i.putExtra("URL", site.getConf().getSiteDirString()+poi.getRelativePath()+poi.getFilename());
				//si le fichier n'existe pas, ne rien charger
				File f = new File(site.getConf().getSiteDirString()+poi.getRelativePath()+poi.getFilename());
				// This returns before lastPoiCodePlayed is set, so a missing INFO file leaves the
				// last played code unchanged.
				if(!f.exists()){
					return null;
				}
				Log.e("","URL info "+site.getConf().getSiteDirString()+poi.getRelativePath()+poi.getFilename());

			} else if(Poi.PoiType.GAME.compareTo(poi.getType()) == 0) {
				//GAME INTENT
				Log.e("DEBUG","CREATE PLAYER GAME INTENT");

				Site site = ((OrpheoApplication)mContext.getApplicationContext()).getSite();

				i = new Intent(mContext, GameActivity.class);
				i.putExtra("PoiCode", poi.getCode());
				i.putExtra("TabIndex", 1);
				i.putExtra("URL", site.getConf().getSiteDirString()+poi.getRelativePath()+poi.getFilename());

				
			} else if(Poi.PoiType.DIAPORAMA.compareTo(poi.getType()) == 0) {
				//DIAPORAMA INTENT
				Log.e("DEBUG","CREATE PLAYER DIAPORAMA INTENT");
				i = new Intent(mContext, DiaporamaActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				i.putExtra("PoiCode", poi.getCode());

			}
		}
		
		// The code is recorded only when some branch built an Intent. A null Poi never reaches
		// poi.getCode() here.
		if(i != null) {
			OrpheoApplication.lastPoiCodePlayed = poi.getCode();
		}
		
		return i;
		
	}
}
