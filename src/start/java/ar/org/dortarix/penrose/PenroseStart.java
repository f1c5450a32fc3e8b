package ar.org.dortarix.penrose;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start, not a test: Robolectric stands in for Android and starts the app as Android
 * would, the launcher activity from the manifest's MAIN/LAUNCHER entry, then the live wallpaper
 * from its manifest entry with an engine created, given a surface size and shown. Run it with
 * mvn test -Dtest=PenroseStart
 */
@RunWith ( RobolectricTestRunner.class )
public class PenroseStart
{
	@Test
	public void start () throws Exception
	{
		final Context context = RuntimeEnvironment.getApplication ();
		final PackageManager pm = context.getPackageManager ();

		final Intent launch = pm.getLaunchIntentForPackage ( context.getPackageName () );
		final Activity activity = Robolectric.buildActivity ( Class.forName ( launch.getComponent ().getClassName () )
				.asSubclass ( Activity.class ), launch ).setup ().get ();
		System.out.println ( "Launcher " + launch.getComponent ().getShortClassName () + " started "
				+ shadowOf ( activity ).getNextStartedActivity () + ", finishing: " + activity.isFinishing () );

		final Intent wallpaper = new Intent ( WallpaperService.SERVICE_INTERFACE ).setPackage ( context.getPackageName () );
		final ServiceInfo info = pm.queryIntentServices ( wallpaper, 0 ).get ( 0 ).serviceInfo;
		final WallpaperService service = Robolectric.buildService ( Class.forName ( info.name )
				.asSubclass ( WallpaperService.class ) ).create ().get ();
		final WallpaperService.Engine engine = service.onCreateEngine ();
		engine.onSurfaceChanged ( engine.getSurfaceHolder (), PixelFormat.RGB_565, 1080, 1920 );
		engine.onVisibilityChanged ( true );
		shadowOf ( Looper.getMainLooper () ).idle ();
		System.out.println ( "Wallpaper " + info.name + " shown with settings "
				+ PreferenceManager.getDefaultSharedPreferences ( service ).getAll () );
	}
}
