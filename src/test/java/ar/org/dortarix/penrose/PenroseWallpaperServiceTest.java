/*
 * Robolectric tests of the live wallpaper: its manifest entry, default settings, full redraws,
 * panning, timed and tapped reseeding, and settings changed while it runs. Every test first calls
 * show(), which stores an old seed, starts the service, makes an engine and swaps its surface
 * holder for one that draws into the screen bitmap. show() then sizes and shows the engine and
 * runs the main looper. The tests compare copies of screen and read the stored seed. preview()
 * fakes the system wrapper that reports preview mode, and redrawsAfter() hides the engine around a
 * preference commit. Looper time is moved on with idleFor to reach delayed posts.
 */
package ar.org.dortarix.penrose;

import static android.os.Looper.getMainLooper;
import static ar.org.dortarix.penrose.PenrosePreferenceFragment.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

/**
 * The app's package is instrumented so that its System.currentTimeMillis follows Robolectric's
 * clock, which the looper's delayed posts run on.
 */
@RunWith ( RobolectricTestRunner.class )
@GraphicsMode ( GraphicsMode.Mode.NATIVE )
@Config ( instrumentedPackages = "ar.org.dortarix.penrose" )
public class PenroseWallpaperServiceTest
{
	private static final int WIDTH = 60;
	private static final int HEIGHT = 80;

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences ( RuntimeEnvironment
			.getApplication () );
	/** What the engine's surface shows */
	private final Bitmap screen = Bitmap.createBitmap ( WIDTH, HEIGHT, Bitmap.Config.ARGB_8888 );
	// Set by show(); preview() and redrawsAfter() need it set first.
	private WallpaperService.Engine engine;

	/** Starts the service with an old stored seed, 1, and shows an engine whose surface draws into screen. */
	private void show ()
	{
		prefs.edit ().putLong ( KEY_PREF_LAST_SEED, 1 ).commit ();
		final WallpaperService service = Robolectric.setupService ( PenroseWallpaperService.class );
		engine = service.onCreateEngine ();
		// The replacement holder turns every lockCanvas into a canvas over screen and makes
		// unlockCanvasAndPost a no-op, so each frame stays in the bitmap for comparison.
		// isCreating false and onAllowLockCanvas true let locking go ahead.
		ReflectionHelpers.setField ( engine, "mSurfaceHolder", new BaseSurfaceHolder ()
		{
			@Override public void onUpdateSurface () {}
			@Override public void onRelayoutContainer () {}
			@Override public boolean onAllowLockCanvas () { return true; }
			@Override public boolean isCreating () { return false; }
			@Override public void setKeepScreenOn ( final boolean screenOn ) {}
			@Override public Canvas lockCanvas () { return new Canvas ( screen ); }
			@Override public void unlockCanvasAndPost ( final Canvas canvas ) {}
		} );
		engine.onSurfaceChanged ( engine.getSurfaceHolder (), PixelFormat.RGBA_8888, WIDTH, HEIGHT );
		engine.onVisibilityChanged ( true );
		// Runs the posts made by the calls above, so the first frame is drawn before show()
		// returns.
		shadowOf ( getMainLooper () ).idle ();
	}

	private long seed ()
	{
		// The default -1 comes back only when no seed is stored at all, which keeps it apart from
		// the 1 that show() writes.
		return prefs.getLong ( KEY_PREF_LAST_SEED, -1 );
	}

	/** Plays the system's part in attaching the engine, in or outside the preview. */
	private void preview ( final boolean preview ) throws Exception
	{
		final Field unsafe = Unsafe.class.getDeclaredField ( "theUnsafe" );
		unsafe.setAccessible ( true );
		// allocateInstance creates the wrapper without running its constructor, leaving every
		// field at its default; mIsPreview is then the only field set.
		final Object wrapper = ( ( Unsafe ) unsafe.get ( null ) ).allocateInstance ( Class.forName (
				WallpaperService.class.getName () + "$IWallpaperEngineWrapper" ) );
		ReflectionHelpers.setField ( wrapper, "mIsPreview", preview );
		// The engine's isPreview reads mIsPreview through this field, so tests can switch modes
		// without a bound system.
		ReflectionHelpers.setField ( engine, "mIWallpaperEngine", wrapper );
	}

	/** Hides the engine, as the settings screen does, makes the change and shows it again. */
	private boolean redrawsAfter ( final SharedPreferences.Editor change )
	{
		// Kept as a frozen copy, since screen itself is overwritten by the next draw.
		final Bitmap before = screen.copy ( Bitmap.Config.ARGB_8888, false );
		engine.onVisibilityChanged ( false );
		change.commit ();
		engine.onVisibilityChanged ( true );
		shadowOf ( getMainLooper () ).idle ();
		return !before.sameAs ( screen );
	}

	@Test
	public void wallpaperFromManifestDrawsWithDefaultSettings () throws Exception
	{
		final Intent intent = new Intent ( WallpaperService.SERVICE_INTERFACE ).setPackage ( "ar.org.dortarix.penrose" );
		final ResolveInfo info = RuntimeEnvironment.getApplication ().getPackageManager ().queryIntentServices ( intent,
				PackageManager.GET_META_DATA ).get ( 0 );
		assertEquals ( PenroseWallpaperService.class.getName (), info.serviceInfo.name );
		assertEquals ( PenrosePreferenceActivity.class.getName (), new WallpaperInfo ( RuntimeEnvironment
				.getApplication (), info ).getSettingsActivity () );

		show ();
		assertEquals ( "5", prefs.getString ( KEY_PREF_DIMENSION, null ) );
		assertEquals ( "20", prefs.getString ( KEY_PREF_SCALE, null ) );
		assertEquals ( "60", prefs.getString ( KEY_PREF_REFRESH, null ) );
		// With true as the default, this passes only when false is actually stored.
		assertFalse ( prefs.getBoolean ( KEY_PREF_STROKE, true ) );
		// A changed surface is drawn again, every pixel of it.
		screen.eraseColor ( 0 );
		engine.onSurfaceChanged ( engine.getSurfaceHolder (), PixelFormat.RGBA_8888, WIDTH, HEIGHT );
		for ( int x = 0; x < WIDTH; ++x )
			for ( int y = 0; y < HEIGHT; ++y )
				assertEquals ( 0xff, screen.getPixel ( x, y ) >>> 24 );
	}

	@Test
	public void offsetsPanAcrossOneTiling ()
	{
		show ();
		// With an x step of 0.5, offset 0 shows the left end of the panning range and offset 1 the
		// right end.
		engine.onOffsetsChanged ( 0, 0, 0.5f, 0, 0, 0 );
		final Bitmap left = screen.copy ( Bitmap.Config.ARGB_8888, false );
		engine.onOffsetsChanged ( 1, 0, 0.5f, 0, 0, 0 );

		assertFalse ( left.sameAs ( screen ) );
		// The tiling is 1.5 screens wide, so the right half at offset 0 is the left half at offset 1.
		assertTrue ( Bitmap.createBitmap ( left, WIDTH / 2, 0, WIDTH / 2, HEIGHT ).sameAs ( Bitmap.createBitmap ( screen,
				0, 0, WIDTH / 2, HEIGHT ) ) );
	}

	@Test
	public void shownEngineStoresNewSeedAfterRefreshInterval ()
	{
		show ();
		// A start within the interval keeps the stored seed.
		assertEquals ( 1, seed () );
		final Bitmap before = screen.copy ( Bitmap.Config.ARGB_8888, false );

		// Advances the looper clock, and with it the instrumented currentTimeMillis, by DFLT_DELAY
		// seconds so that a pending delayed post can run.
		shadowOf ( getMainLooper () ).idleFor ( Duration.ofSeconds ( Penrose.DFLT_DELAY ) );
		assertNotEquals ( 1, seed () );
		assertFalse ( before.sameAs ( screen ) );
	}

	@Test
	public void refreshZeroKeepsSeed ()
	{
		// A refresh of 0 is expected to schedule no reseed, so even an hour of looper time leaves
		// seed 1.
		prefs.edit ().putString ( KEY_PREF_REFRESH, "0" ).commit ();
		show ();
		shadowOf ( getMainLooper () ).idleFor ( Duration.ofHours ( 1 ) );
		assertEquals ( 1, seed () );
	}

	@Test
	public void hiddenEngineKeepsNothingPending ()
	{
		show ();
		engine.onVisibilityChanged ( false );
		// Twice the delay gives any post left in place after hiding enough time to fire.
		shadowOf ( getMainLooper () ).idleFor ( Duration.ofSeconds ( 2 * Penrose.DFLT_DELAY ) );
		assertEquals ( 1, seed () );
		// Nor does it draw.
		screen.eraseColor ( 0 );
		engine.onOffsetsChanged ( 1, 0, 0.5f, 0, 0, 0 );
		assertEquals ( 0, screen.getPixel ( 0, 0 ) );
	}

	@Test
	public void tapStoresNewSeedOnlyInPreview () throws Exception
	{
		show ();
		final Bitmap before = screen.copy ( Bitmap.Config.ARGB_8888, false );

		preview ( false );
		engine.onCommand ( WallpaperManager.COMMAND_TAP, 10, 10, 0, null, false );
		shadowOf ( getMainLooper () ).idle ();
		assertEquals ( 1, seed () );
		assertTrue ( before.sameAs ( screen ) );

		preview ( true );
		engine.onCommand ( WallpaperManager.COMMAND_TAP, 10, 10, 0, null, false );
		shadowOf ( getMainLooper () ).idle ();
		assertNotEquals ( 1, seed () );
		assertFalse ( before.sameAs ( screen ) );
	}

	@Test
	public void changedSettingsReachRunningWallpaper ()
	{
		show ();
		assertTrue ( redrawsAfter ( prefs.edit ().putString ( KEY_PREF_DIMENSION, "7" ) ) );
		assertTrue ( redrawsAfter ( prefs.edit ().putString ( KEY_PREF_SCALE, "50" ) ) );
		assertTrue ( redrawsAfter ( prefs.edit ().putBoolean ( KEY_PREF_STROKE, true ) ) );
	}
}
