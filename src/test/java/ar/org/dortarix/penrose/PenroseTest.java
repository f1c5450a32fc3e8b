/*
 * Robolectric tests of the tiling renderer and of two helpers, run with native graphics so that
 * drawn bitmaps hold real pixels. The helpers draw a tiling with a given dimension, stroke flag
 * and seed into a 120 by 160 bitmap. They then collect its distinct colours, failing on any pixel
 * that is not fully opaque, or count the dark ones. The tests check that the whole bitmap is
 * covered and that the output follows the seed. They also check that stroke adds dark outlines,
 * that an even dimension still gives well separated hues, that a canvas with no size is harmless,
 * and how the colour and clamp helpers behave.
 */
package ar.org.dortarix.penrose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith ( RobolectricTestRunner.class )
@GraphicsMode ( GraphicsMode.Mode.NATIVE )
public class PenroseTest
{
	private static Bitmap draw ( final int dimension, final boolean stroke, final long seed )
	{
		final Penrose penrose = new Penrose ();
		penrose.setParameters ( dimension, Penrose.DFLT_SCALE, stroke, seed );
		// An ARGB_8888 bitmap starts fully transparent, so any pixel the tiling misses keeps alpha
		// 0 and makes colours fail.
		final Bitmap bitmap = Bitmap.createBitmap ( 120, 160, Bitmap.Config.ARGB_8888 );
		penrose.draw ( new Canvas ( bitmap ) );
		return bitmap;
	}

	/** The distinct colours of the bitmap; fails on any pixel left unpainted. */
	private static Set<Integer> colours ( final Bitmap bitmap )
	{
		final Set<Integer> colours = new HashSet<> ();
		for ( int x = 0; x < bitmap.getWidth (); ++x ) {
			for ( int y = 0; y < bitmap.getHeight (); ++y ) {
				assertEquals ( 0xff, Color.alpha ( bitmap.getPixel ( x, y ) ) );
				colours.add ( bitmap.getPixel ( x, y ) );
			}
		}
		return colours;
	}

	private static int darkColours ( final Bitmap bitmap )
	{
		int dark = 0;
		for ( final int colour : colours ( bitmap ) )
			if ( Color.red ( colour ) + Color.green ( colour ) + Color.blue ( colour ) < 60 ) ++dark;
		return dark;
	}

	@Test
	public void tilesFillTheBitmapAndFollowTheSeed ()
	{
		final Bitmap bitmap = draw ( Penrose.DFLT_DIMENSION, false, 42 );
		assertTrue ( colours ( bitmap ).size () > 10 );
		assertTrue ( bitmap.sameAs ( draw ( Penrose.DFLT_DIMENSION, false, 42 ) ) );
		assertFalse ( bitmap.sameAs ( draw ( Penrose.DFLT_DIMENSION, false, 43 ) ) );
	}

	@Test
	public void strokeDrawsBlackOutlines ()
	{
		assertEquals ( 0, darkColours ( draw ( Penrose.DFLT_DIMENSION, false, 42 ) ) );
		assertTrue ( darkColours ( draw ( Penrose.DFLT_DIMENSION, true, 42 ) ) > 0 );
	}

	@Test
	public void evenDimensionTilesRhombiAndSquares ()
	{
		// With d = 4 the rhombi are half a hue turn from the squares. Directions spread over 2π
		// would make two pairs of families parallel and leave only squares, in one hue.
		final float[] hsv = new float[ 3 ];
		float min = 360;
		float max = 0;
		for ( final int colour : colours ( draw ( 4, false, 42 ) ) ) {
			Color.colorToHSV ( colour, hsv );
			min = Math.min ( min, hsv[ 0 ] );
			max = Math.max ( max, hsv[ 0 ] );
		}
		// Hues from colorToHSV run from 0 to 360, so a spread over 90 means at least two clearly
		// different fill hues.
		assertTrue ( max - min > 90 );
	}

	@Test
	public void zeroSizedCanvasDrawsNothing ()
	{
		final Penrose penrose = new Penrose ();
		// A Canvas built without a bitmap has zero width and height, and drawing on it is expected
		// not to throw.
		penrose.draw ( new Canvas () );
		// The next canvas with a size is drawn.
		final Bitmap bitmap = Bitmap.createBitmap ( 40, 40, Bitmap.Config.ARGB_8888 );
		penrose.draw ( new Canvas ( bitmap ) );
		colours ( bitmap );
	}

	@Test
	public void hsbCoversEverySectorAndWraps ()
	{
		final int[] sectors = { 0xffff4000, 0xffbfff00, 0xff00ff40, 0xff00bfff, 0xff4000ff, 0xffff00bf };
		// Hue (i + 0.25) / 6 sits a quarter of the way into each sixth of the circle, giving one
		// probe per sector.
		for ( int i = 0; i < 6; ++i )
			assertEquals ( "sector " + i, Integer.toHexString ( sectors[ i ] ), Integer.toHexString ( Utils.hsb ( ( i
					+ 0.25f ) / 6, 1, 1 ) ) );
		assertEquals ( Utils.hsb ( 0.25f, 0.5f, 0.5f ), Utils.hsb ( 1.25f, 0.5f, 0.5f ) );
		assertEquals ( 0xff000000, Utils.hsb ( 0.3f, 1, 0 ) );
		assertEquals ( 0xff808080, Utils.hsb ( 0.3f, 0, 0.5f ) );
	}

	@Test
	public void stepClamps ()
	{
		assertEquals ( 0, Utils.step ( -1 ), 0 );
		assertEquals ( 0.3f, Utils.step ( 0.3f ), 0 );
		assertEquals ( 1, Utils.step ( 2 ), 0 );
	}
}
