/*
 * Draws a tiling of quadrilaterals into an offscreen bitmap and copies a screen-sized window of it
 * onto a canvas. setParameters sets the number of line families and the scale, then calls compute.
 * From a seed, compute derives one direction and offset per family and the colour terms for each
 * pair of families. setSize and setOffsets record the screen size and the pan position. draw
 * rebuilds the bitmap through doDraw only after compute or a size change has cleared isValid, so a
 * change of offset only re-copies pixels. doDraw turns every crossing of two grid lines into one
 * filled quad through helpers that exchange results in the shared scratch arrays.
 */
package ar.org.dortarix.penrose;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.Random;

import org.jetbrains.annotations.NotNull;

/**
 * Generate a Penrose tiling for any dimension
 */
public final class Penrose
{
	/**
	 * Defaults used by the constructor and by the wallpaper service when a preference is missing
	 * or cannot be parsed.
	 */
	public static final int DFLT_DIMENSION = 5;
	public static final int DFLT_SCALE = 20;
	public static final boolean DFLT_STROKE = false;

	/**
	 * Seconds between automatic new tilings when no refresh preference is stored.
	 */
	public static final int DFLT_DELAY = 60;

	/**
	 * Reused for every tile: drawQuad rewinds and refills path, and placeTile paints it with
	 * paint.
	 */
	private final Path path = new Path();
	private final Paint paint = new Paint();
	/**
	 * Set on each draw call: srcRect picks the visible window of the bitmap and dstRect covers the
	 * whole canvas.
	 */
	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();

	/**
	 * When true, tile outlines are drawn in black; when false the outline pass keeps the fill
	 * colour.
	 */
	private boolean stroke = true;

	/** parameters */
	private int dimension;
	/**
	 * Length of each family's direction vector, sqrt(2 / dimension); for 5 families it is about
	 * 0.632.
	 */
	private float norm;
	/**
	 * Extra tiling units added on every side of the searched bounds; for 5 families 0.5 * 0.632 /
	 * sin(pi / 10) is about 1.02.
	 */
	private float margin;
	/**
	 * Scale times norm; doDraw divides the larger canvas side by it to get pixels per tiling unit.
	 */
	private float increment;

	/** work arrays */
	private final float[] bounds = new float[ 4 ];
	/**
	 * bounds holds xmin, ymin, xmax, ymax in tiling units; clip holds the two points (x, y, x, y)
	 * where one grid line crosses those bounds, as filled by clipLine.
	 */
	private final float[] clip = new float[ 4 ];
	/**
	 * Four tile corners in tiling units, x and y interleaved, in order around the quad.
	 */
	private final float[] poly = new float[ 8 ];
	/**
	 * Start (inclusive) and end (exclusive) of line indices, written by findRange and clipRange.
	 */
	private final int[] range = new int[ 2 ];

	/** figure parameters */
	private float[] basis;
	/**
	 * One entry per pair of families, stored in the order i1 = 1 upward with i2 < i1; doDraw's
	 * cL/dL loops use the same order, so one running index reads all three arrays.
	 */
	private float[] cross;
	private float[] shape;
	private float[] orient;
	/**
	 * Base hue, equal to the random phase chosen in compute.
	 */
	private float hue;

	/** bitmap support / runtime parameters */
	private int width;
	private int height;
	/**
	 * The bitmap is 1.5 times the screen width and the same height.
	 */
	private int bmpWidth;
	private int bmpHeight;
	/**
	 * Cleared whenever the bitmap content no longer matches the parameters or the size; draw
	 * repaints and sets it again.
	 */
	private boolean isValid = false;
	private Bitmap bitmap = null;
	/**
	 * Pan fractions; draw multiplies them by the spare bitmap width and height.
	 */
	private float xOffset = 0.0f;
	private float yOffset = 0.0f;

	public Penrose ()
	{
		// The dimension field starts at 0, so this first call always allocates the arrays for the
		// default 5 families before compute uses them.
		setParameters ( DFLT_DIMENSION, DFLT_SCALE, DFLT_STROKE, System.currentTimeMillis () );

		paint.setAntiAlias ( true );
		paint.setStrokeJoin ( Paint.Join.BEVEL );
		paint.setStrokeCap ( Paint.Cap.BUTT );
		paint.setStrokeWidth ( 0.5f );
	}

	public synchronized void setParameters ( final int dimension, final int scale, final boolean stroke,
			final long seed )
	{
		// Arrays are reallocated only when the family count changes, and norm must be current
		// before increment is derived from it.
		if ( dimension != this.dimension ) allocate ( dimension );

		// For example, scale 20 with 5 families gives 20 * 0.632, about 12.6.
		this.increment = scale * norm;
		this.stroke = stroke;

		// compute clears isValid, so the next draw repaints the bitmap.
		compute ( seed );
	}

	public synchronized void setSize ( final int width, final int height )
	{
		// A call with the same size keeps the existing bitmap and its content.
		if ( width != this.width || height != this.height ) {
			this.width = width;
			this.height = height;

			// Wider than the screen so the horizontal offset can pan across it
			bmpWidth = Math.round ( this.width * 1.5f );
			bmpHeight = this.height;

			// Dropped here and reallocated by draw at the new size.
			bitmap = null;
			isValid = false;
		}
	}

	public synchronized void setOffsets ( final float xOffset, final float yOffset, final float xOffsetStep,
			final float yOffsetStep )
	{
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}

	private void allocate ( final int dimension )
	{
		this.dimension = dimension;

		norm = ( float ) Math.sqrt ( 2.0f / dimension );
		margin = 0.5f * norm / ( float ) Math.sin ( Math.PI / 2 / dimension );

		basis = new float[ dimension * 3 ];
		// One entry per unordered pair of families: 5 families give 10.
		final int dim2 = dimension * ( dimension - 1 ) / 2;
		cross = new float[ dim2 ];
		shape = new float[ dim2 ];
		orient = new float[ dim2 ];
	}

	/*
	 * c[i] = [cos( pi * ( i + dp ) / d) sin( pi * ( i + dp ) / d)  ri] * norm
	 * = [ni  ni  ri]
	 *   [ni' ni' ri] * norm = 2  (Kronecker delta)
	 */
	public void compute ( final long seed )
	{
		// The same seed always yields the same directions, offsets and hue.
		final Random random = new Random ( seed );

		// Odd counts step the direction by 2π/d and even counts by π/d; for example, 5 families
		// lie 72° apart and 4 families 45° apart.
		final double angle = ( 1 + ( dimension % 2 ) ) * Math.PI / dimension;
		// A random phase in [0, 1) that rotates every direction by the same fraction of a step.
		final float dp = random.nextFloat ();

		for ( int i = 0; i < dimension; ++i ) {
			final int n = i * 3;
			// Each family stores (u, v, r): a direction of length norm and an offset r in [-0.5,
			// 0.5) that shifts its lines off the origin.
			basis[ n ] = norm * ( float ) Math.cos ( angle * ( i + dp ) );
			basis[ n + 1 ] = norm * ( float ) Math.sin ( angle * ( i + dp ) );
			basis[ n + 2 ] = random.nextFloat () - 0.5f;
		}

		/*
		 * Atan(A cross B / A dot B)
		 * = Atan2(abs(A cross B), A dot B)
		 */
		hue = dp;
		int ndx = 0;

		for ( int i1 = 1; i1 < dimension; ++i1 ) {
			final int n1 = i1 * 3;
			final float x1 = basis[ n1 ];
			final float y1 = basis[ n1 + 1 ];
			final float angle1 = ( float ) Math.atan2 ( y1, x1 );

			for ( int i2 = 0; i2 < i1; ++i2 ) {
				final int n2 = i2 * 3;
				final float x2 = basis[ n2 ];
				final float y2 = basis[ n2 + 1 ];
				final float angle2 = ( float ) Math.atan2 ( y2, x2 );

				// This is the determinant that doDraw divides by when it solves for the crossing
				// of a line of family i1 with a line of family i2.
				final float cross = y2 * x1 - x2 * y1;
				final float dot = x1 * x2 + y1 * y2;
				// Angle between the two directions as a fraction of π, from 0 to 1; neighbours 72°
				// apart give 0.4.
				final float between = ( float ) ( Math.atan2 ( Math.abs ( cross ), dot ) / Math.PI );

				this.cross[ ndx ] = cross;
				// Folded so that equal and opposite directions give 0 and right angles give 1: 0.4
				// becomes 0.8 and 0.8 becomes 0.4.
				this.shape[ ndx ] = 2 * Math.min ( between, 1 - between );
				// Each atan2 lies in [-π, π], so this lies in [0, 1]; placeTile uses it as the
				// darkest brightness for the pair's tiles.
				this.orient[ ndx ] = Math.abs ( angle2 + angle1 ) / ( ( float ) Math.PI * 2 );

				++ndx;
			}
		}

		isValid = false;
	}

	public void draw ( @NotNull final Canvas canvas )
	{
		// A canvas size that differs from the last known size makes setSize drop the bitmap, so it
		// is rebuilt below.
		final int width = canvas.getWidth ();
		final int height = canvas.getHeight ();
		if ( width != this.width || height != this.height ) setSize ( width, height );

		if ( bitmap == null ) {
			isValid = false;

			// With no size yet there is nothing to draw.
			if ( bmpWidth == 0 || bmpHeight == 0 ) return;

			// For a 1080 × 1920 screen this is 1620 × 1920; RGB_565 stores no alpha.
			bitmap = Bitmap.createBitmap ( bmpWidth, bmpHeight, Bitmap.Config.RGB_565 );
			if ( bitmap == null ) return;
		}

		if ( ! isValid ) {
			doDraw ( new Canvas ( bitmap ) );

			isValid = true;
		}

		// With a 1080 width and a 1620 bitmap, offset 0.5 starts the window at pixel 270;
		// bmpHeight equals height here, so dy is 0.
		final int dx = Math.round ( ( bmpWidth - width ) * xOffset );
		final int dy = Math.round ( ( bmpHeight - height ) * yOffset );

		srcRect.set ( dx, dy, dx + width, dy + height );
		dstRect.set ( 0, 0, width, height );

		canvas.drawBitmap ( bitmap, srcRect, dstRect, paint );
	}

	/*
	 * Basically what this does is to generate tiles for each cLine/dLine intersection.
	 * The shape comes from the angle between the vectors corresponding to the tile's sides.
	 */
	private void doDraw ( @NotNull Canvas canvas )
	{
		final int width = canvas.getWidth ();
		final int height = canvas.getHeight ();
		// The tiling origin maps to the bitmap centre.
		final int width0 = width / 2;
		final int height0 = height / 2;

		// Pixels per tiling unit; for example 1920 / 12.6 is about 152.
		final float fudge = Math.max ( width, height ) / increment;

		// Each bound is the bitmap's half-extent in tiling units plus margin.
		bounds[ 2 ] = width0 / fudge + margin;
		bounds[ 3 ] = height0 / fudge + margin;
		bounds[ 0 ] = -bounds[ 2 ];
		bounds[ 1 ] = -bounds[ 3 ];

		int ndx = 0;

		for ( int cL = 1; cL < dimension; ++cL ) {
			final int c = cL * 3;
			final float au = basis[ c ];
			final float av = basis[ c + 1 ];
			final float ar = basis[ c + 2 ];

			// U direction
			findRange ( au, av, ar );
			// Indices of the family cL lines that may cross the bounds.
			final int cS = range[ 0 ];
			final int cF = range[ 1 ];

			for ( int dL = 0; dL < cL; ++dL ) {
				final int d = dL * 3;
				final float bu = basis[ d ];
				final float bv = basis[ d + 1 ];
				final float br = basis[ d + 2 ];

				final float cross = this.cross[ ndx ];
				final float diff = shape[ ndx ];
				final float orient = this.orient[ ndx ];
				++ndx;

				// V direction
				for ( int cD = cS; cD < cF; ++cD ) {
					// This line is au*x + av*y = cu.
					final float cu = cD + ar;
					final int dS;
					final int dF;

					{
						// clipLine stores where this line meets the bounds, and clipRange turns
						// those two points into the indices of the family dL lines it crosses
						// inside them.
						clipLine ( au, av, cu );

						clipRange ( bu, bv, br );

						dS = range[ 0 ];
						dF = range[ 1 ];
					}

					for ( int dD = dS; dD < dF; ++dD ) {
						final float du = dD + br;

						// Cramer's rule for au*x + av*y = cu and bu*x + bv*y = du; the stored
						// cross value equals au*bv - av*bu.
						float x = ( bv * cu - av * du ) / cross;
						float y = ( au * du - bu * cu ) / cross;

						/* lower offsets to map */
						float offU = 0;
						float offV = 0;

						// Each other family adds its direction times the index of the strip that
						// holds the crossing, shifted by its offset and by 0.5.
						for ( int eL = 0; eL < dimension; ++eL ) {
							if ( eL == cL || eL == dL ) continue;

							final int e = eL * 3;
							final float eu = basis[ e ];
							final float ev = basis[ e + 1 ];
							final float er = basis[ e + 2 ];

							/* points near ( 0.5, 0.5 ) */
							final float eScale = ( float ) Math.floor ( eu * x + ev * y - er ) + er + 0.5f;
							offU += eu * eScale;
							offV += ev * eScale;
						}

						/* generate each quad */
						for ( int i = 0, i2 = 0; i < 8; i2 = ( i += 2 ) >> 2 & 1 ) {
							final float u = cu + 0.5f - i2;
							final float v = du + 0.5f - ( ( i >> 1 & 1 ) ^ i2 );

							poly[ i ] = offU + u * au + v * bu;
							poly[ i + 1 ] = offV + u * av + v * bv;
						}

						// drawQuad must run first, because placeTile paints the path it builds and
						// reads poly for the colour.
						drawQuad ( width0, height0, fudge );
						placeTile ( canvas, orient, diff );
					}
				}
			}
		}
	}

	private void findRange ( final float au, final float av, final float ar )
	{
		range[ 0 ] = Integer.MAX_VALUE;
		range[ 1 ] = Integer.MIN_VALUE;

		// Tries the four corners (xmin or xmax, ymin or ymax) and keeps the smallest and largest
		// ceil(au*x + av*y - ar); callers loop from range[0] up to, but not including, range[1].
		for ( int i = 0; i <= 2; i += 2 ) {
			for ( int j = 1; j <= 3; j += 2 ) {
				final int s = ( int ) Math.ceil ( bounds[ i ] * au + bounds[ j ] * av - ar );

				if ( range[ 0 ] > s ) range[ 0 ] = s;
				if ( range[ 1 ] < s ) range[ 1 ] = s;
			}
		}
	}

	/*
	 * The new map coordinates are given by (bu*u + bv*v - br)
	 * => (bu*( f2*x + f1*y ) + bv*( f4*x + g3*y ) - br)
	 * => (f2*x + f3*y)
	 * => u*f2 + v*f3 + f1*x + f4*y = cr
	 *
	 * [u v]*[f2 f3] = [cr cr]
	 * [x y] [f1 f4]
	 */
	private void clipLine ( final float au, final float av, final float ar )
	{
		int n = 0;

		// Tests the edges x = xmin, y = ymin, x = xmax and y = ymax in turn, and stops once two
		// crossings are stored.
		for ( int i = 0, i2 = 1; i <= 2; i2 += 2, i += 2 ) {
			final float bu = bounds[ i ];
			// The y where the line meets this vertical edge; if av is 0 this is infinite or NaN
			// and the test below fails.
			final float t = ( ar - au * bu ) / av;

			if ( bounds[ 1 ] <= t && t <= bounds[ 3 ] ) {
				clip[ n++ ] = bu;
				clip[ n++ ] = t;
				if ( n == 4 ) break;
			}

			final float bv = bounds[ i2 ];
			// The x where the line meets this horizontal edge; a zero au likewise fails the test.
			final float s = ( ar - av * bv ) / au;

			if ( bounds[ 0 ] <= s && s <= bounds[ 2 ] ) {
				clip[ n++ ] = s;
				clip[ n++ ] = bv;
				if ( n == 4 ) break;
			}
		}
	}

	private void clipRange ( final float du, final float dv, final float dr )
	{
		// The rounded-up family d index at each clip endpoint, ordered so that range[0] ≤
		// range[1].
		final int a = ( int ) Math.ceil ( clip[ 0 ] * du + clip[ 1 ] * dv - dr );
		final int b = ( int ) Math.ceil ( du * clip[ 2 ] + dv * clip[ 3 ] - dr );

		if ( a > b ) {
			range[ 0 ] = b;
			range[ 1 ] = a;
		}
		else {
			range[ 0 ] = a;
			range[ 1 ] = b;
		}
	}

	private void drawQuad ( final float width0, final float height0, final float fudge )
	{
		path.rewind ();
		// Starting at the last corner and drawing to all four returns to the start; a pixel is the
		// centre plus fudge times the tiling coordinate, so positive y runs down.
		path.moveTo ( width0 + fudge * poly[ 6 ], height0 + fudge * poly[ 7 ] );

		for ( int i = 0; i < 8; i += 2 )
			path.lineTo ( width0 + fudge * poly[ i ], height0 + fudge * poly[ i + 1 ] );

		path.close ();
	}

	private void placeTile ( @NotNull Canvas canvas, final float orient, final float diff )
	{
		// position is the tile's horizontal position across the bounds, from 0 to 1. saturation
		// runs from 0.65 at the top to 0.45 at the bottom. Brightness moves from orient toward 1 as
		// saturation grows.
		float position = Utils.step ( ( poly[ 0 ] - bounds[ 0 ] ) / ( bounds[ 2 ] - bounds[ 0 ] ) );
		float saturation = Utils.lerp ( 0.65f, 0.45f, Utils.step ( ( poly[ 1 ] - bounds[ 1 ] ) / ( bounds[ 3 ] - bounds[ 1 ] ) ) );
		float brightness = Utils.lerp ( orient, 1.0f, saturation );

		// hsb keeps only the fractional part of the hue, so this sum may exceed 1.
		final int rgb = Utils.hsb ( hue + diff + 0.15f * position, saturation, brightness );

		paint.setStyle ( Paint.Style.FILL );
		paint.setColor ( rgb );
		canvas.drawPath ( path, paint );

		// The second pass strokes the same path at a width of 0.5 pixels, in black only when
		// stroke is on.
		paint.setStyle ( Paint.Style.STROKE );
		if ( stroke ) paint.setColor ( Color.BLACK );
		canvas.drawPath ( path, paint );
	}
}
