/*
 * A live-wallpaper service that keeps one tiling generator, shared by all its engines, and feeds
 * it settings from the default shared preferences. Each preference change re-reads every setting,
 * using the default when a value is missing or cannot be parsed. It then recomputes the tiling
 * with a seed kept in preferences, which is renewed only after the refresh interval has passed.
 * Each engine redraws when its surface, visibility or pan offset changes. While visible, it
 * reposts itself on the handler so that it recomputes and draws again every delay seconds.
 */
package ar.org.dortarix.penrose;

import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public final class PenroseWallpaperService extends WallpaperService
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private SharedPreferences prefs;

	/**
	 * Refresh interval in seconds; 0 or less turns off both the timed redraws and the seed
	 * renewal.
	 */
	private int delay;
	private final Handler handler = new Handler ();

	/**
	 * Shared by every engine this service creates, such as a preview and the active wallpaper.
	 */
	private final Penrose penrose = new Penrose ();

	@Override
	public void onCreate ()
	{
		super.onCreate ();

		PreferenceManager.setDefaultValues ( this, R.xml.preferences_penrose, false );

		prefs = PreferenceManager.getDefaultSharedPreferences ( this );
		prefs.registerOnSharedPreferenceChangeListener ( this );
		// A null key makes this call load every setting once at start.
		onSharedPreferenceChanged ( prefs, null );
	}

	@Override
	public void onDestroy ()
	{
		super.onDestroy ();

		prefs.unregisterOnSharedPreferenceChangeListener ( this );
	}

	@Override
	public Engine onCreateEngine ()
	{
		return new PenroseEngine ();
	}

	@Override
	public void onSharedPreferenceChanged ( final SharedPreferences sharedPreferences, final String key )
	{
		// Reset first, so a removed or bad value falls back to the default instead of keeping the
		// previous one.
		delay = Penrose.DFLT_DELAY;
		final String refresh = sharedPreferences.getString ( PenrosePreferenceFragment.KEY_PREF_REFRESH, null );
		if ( refresh != null ) try {
			delay = Integer.valueOf ( refresh );
		}
		catch ( final Exception e ) {
//			nop
		}

		int dimension = Penrose.DFLT_DIMENSION;
		final String dimen = sharedPreferences.getString ( PenrosePreferenceFragment.KEY_PREF_DIMENSION, null );
		if ( dimen != null ) try {
			dimension = Integer.valueOf ( dimen );
		}
		catch ( final Exception e ) {
//			nop
		}

		int scale = Penrose.DFLT_SCALE;
		final String scaleText = sharedPreferences.getString ( PenrosePreferenceFragment.KEY_PREF_SCALE, null );
		if ( scaleText != null ) try {
			scale = Integer.valueOf ( scaleText );
		}
		catch ( final Exception e ) {
//			nop
		}

		final boolean stroke = sharedPreferences.getBoolean ( PenrosePreferenceFragment.KEY_PREF_STROKE, Penrose.DFLT_STROKE );

		// getSeed may write a new seed, which fires this listener again; that second pass finds
		// the seed fresh and writes nothing.
		penrose.setParameters ( dimension, scale, stroke, getSeed () );
	}

	private long getSeed ()
	{
		long lastSeed = prefs.getLong ( PenrosePreferenceFragment.KEY_PREF_LAST_SEED, 0 );
		final long now = System.currentTimeMillis ();
		// A missing seed reads as 0. With delay 60, a seed stored 30 s ago is reused, while one
		// stored 61 s ago is replaced by now; with delay 0 the stored seed is never replaced here.
		if ( delay > 0 && now - lastSeed >= delay * 1000L ) {
			setSeed ( now );
			lastSeed = now;
		}

		return lastSeed;
	}

	private void setSeed ( final long seed )
	{
		final SharedPreferences.Editor editor = prefs.edit ();
		editor.putLong ( PenrosePreferenceFragment.KEY_PREF_LAST_SEED, seed );
		// commit writes synchronously and notifies the registered listeners, including this
		// service.
		editor.commit ();
	}

	final class PenroseEngine extends Engine implements Runnable
	{
		private boolean visible = false;

		PenroseEngine ()
		{
			super ();
		}

		@Override
		public void onDestroy ()
		{
			super.onDestroy ();

			hide ();
		}

		@Override
		public void onSurfaceDestroyed ( final SurfaceHolder holder )
		{
			super.onSurfaceDestroyed ( holder );

			hide ();
		}

		@Override
		public void onVisibilityChanged ( final boolean visible )
		{
			super.onVisibilityChanged ( visible );

			// A repeat of the current state is ignored, so show does not post twice.
			if ( this.visible == visible ) return;

			if ( visible ) show ();
			else hide ();
		}

		@Override
		public void onSurfaceChanged ( final SurfaceHolder holder, final int format, final int width, final int height )
		{
			super.onSurfaceChanged ( holder, format, width, height );

			// penrose.draw would also detect the new size from the canvas itself.
			penrose.setSize ( width, height );
			draw ();
		}

		@Override
		public void onOffsetsChanged ( final float xOffset, final float yOffset, final float xOffsetStep,
				final float yOffsetStep, final int xPixelOffset, final int yPixelOffset )
		{
			super.onOffsetsChanged ( xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset );

			// Only moves the copied window; the bitmap is not repainted.
			penrose.setOffsets ( xOffset, yOffset, xOffsetStep, yOffsetStep );
			draw ();
		}

		@Override
		public Bundle onCommand ( final String action, final int x, final int y, final int z, final Bundle extras,
				final boolean resultRequested )
		{
			// A preview tap stores the current time as the seed and redraws at once, and run then
			// reads back that seed because it is newer than the interval.
			if ( isPreview () && WallpaperManager.COMMAND_TAP.equals ( action ) ) {
				setSeed ( System.currentTimeMillis () );

				show ();
				return null;
			}

			return super.onCommand ( action, x, y, z, extras, resultRequested );
		}

		@Override
		public void run ()
		{
			penrose.compute ( getSeed () );
			draw ();
		}

		private void show ()
		{
			visible = true;
			// Runs run() on the handler as soon as possible.
			handler.post ( this );
		}

		private void hide ()
		{
			visible = false;
			handler.removeCallbacks ( this );
		}

		private void draw ()
		{
			if ( !visible ) return;

			// Removes any pending run, so at most one is scheduled at a time.
			handler.removeCallbacks ( this );

			final SurfaceHolder surfaceHolder = getSurfaceHolder ();
			Canvas canvas = null;
			try {
				canvas = surfaceHolder.lockCanvas ();
				if ( canvas != null ) penrose.draw ( canvas );
			}
			finally {
				// The surface is released even if penrose.draw throws.
				if ( canvas != null ) surfaceHolder.unlockCanvasAndPost ( canvas );
			}

			// delay is in seconds; for example, 60 schedules the next recompute after 60000 ms.
			if ( visible && delay > 0 ) handler.postDelayed ( this, delay * 1000 );
		}
	}
}
