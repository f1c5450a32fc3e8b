/*
 * Robolectric tests of the launcher activity, entered through the manifest's launch intent as
 * Android would enter it. Each test launches it, then checks the next intent it started, the
 * latest toast and whether it is finishing. When a live wallpaper preview resolves, the activity
 * asks for that preview of this app's wallpaper service. When none resolves, it falls back to the
 * live wallpaper chooser with a toast.
 */
package ar.org.dortarix.penrose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith ( RobolectricTestRunner.class )
public class PenroseMainActivityTest
{
	/** Starts the launcher entry of the manifest as Android does. */
	private Activity launch ()
	{
		final Intent intent = RuntimeEnvironment.getApplication ().getPackageManager ().getLaunchIntentForPackage (
				"ar.org.dortarix.penrose" );
		// Fails at once if the manifest's MAIN/LAUNCHER entry names another class, since both
		// tests assume this one.
		assertEquals ( PenroseMainActivity.class.getName (), intent.getComponent ().getClassName () );
		// setup () runs the create, start and resume steps, so whatever the activity starts on
		// launch is already recorded when this returns.
		return Robolectric.buildActivity ( PenroseMainActivity.class, intent ).setup ().get ();
	}

	@Test
	public void opensLiveWallpaperPreviewAndFinishes ()
	{
		final Activity activity = launch ();

		final Intent started = shadowOf ( activity ).getNextStartedActivity ();
		assertEquals ( WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.getAction () );
		assertEquals ( new ComponentName ( activity, PenroseWallpaperService.class ), started.getParcelableExtra (
				WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT ) );
		// The extra is looked up by this plain string, and with false as the default only a stored
		// true passes.
		assertTrue ( started.getBooleanExtra ( "SET_LOCKSCREEN_WALLPAPER", false ) );
		assertTrue ( activity.isFinishing () );
	}

	@Test
	public void fallsBackToChooserWithToastWhenPreviewIsMissing ()
	{
		// Only the chooser resolves, so starting the preview throws ActivityNotFoundException.
		shadowOf ( RuntimeEnvironment.getApplication () ).checkActivities ( true );
		final PackageManager pm = RuntimeEnvironment.getApplication ().getPackageManager ();
		final ComponentName chooser = new ComponentName ( "android", "Chooser" );
		shadowOf ( pm ).addActivityIfNotPresent ( chooser );
		final IntentFilter filter = new IntentFilter ( WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER );
		// Implicit activity starts only match filters that carry CATEGORY_DEFAULT, so without it
		// even the chooser would not resolve.
		filter.addCategory ( Intent.CATEGORY_DEFAULT );
		shadowOf ( pm ).addIntentFilterForActivity ( chooser, filter );

		final Activity activity = launch ();

		assertEquals ( WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf ( activity ).getNextStartedActivity ()
				.getAction () );
		assertEquals ( "Choose Penrose from the list of live wallpapers.", ShadowToast.getTextOfLatestToast () );
		assertTrue ( activity.isFinishing () );
	}
}
