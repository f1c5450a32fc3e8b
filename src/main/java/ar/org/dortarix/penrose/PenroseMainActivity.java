/*
 * Asks the system to open the live-wallpaper preview for this package's wallpaper service. If that
 * screen is missing, it opens the general live-wallpaper chooser and shows a toast naming the app.
 * Either way, the activity then closes itself.
 */
package ar.org.dortarix.penrose;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

public class PenroseMainActivity extends Activity
{
	@Override
	protected void onCreate ( final Bundle savedInstanceState )
	{
		super.onCreate ( savedInstanceState );

		final Intent intent = new Intent ();
		try {
			final ComponentName component = new ComponentName ( getPackageName (), PenroseWallpaperService.class
					.getName () );
			intent.setAction ( WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER );
			intent.putExtra ( WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component );
			intent.putExtra ( "SET_LOCKSCREEN_WALLPAPER", true );

			startActivity ( intent );
		}
		catch ( final ActivityNotFoundException err ) {
			// The same intent is reused here, with the component extras still attached.
			intent.setAction ( WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER );

			final Resources resources = getResources ();
			Toast.makeText ( this, resources.getString ( R.string.picker_toast_prefix )
					+ resources.getString ( R.string.app_name ) + resources.getString ( R.string.picker_toast_suffix ),
					Toast.LENGTH_LONG ).show ();

			startActivity ( intent );
		}

		// Closes right after starting either picker.
		finish ();
	}

	@Override
	protected void onActivityResult ( final int requestCode, final int resultCode, final Intent data )
	{
		super.onActivityResult ( requestCode, resultCode, data );
		finish ();
	}
}
