/*
 * Small pure helpers: conversion of hue, saturation and brightness to an opaque packed ARGB int,
 * linear interpolation, and clamping to [0, 1].
 */
package ar.org.dortarix.penrose;

import org.jetbrains.annotations.Contract;

public final class Utils
{
	private Utils () {}

	@Contract ( pure = true )
	public static int hsb ( float hue, float saturation, float brightness )
	{
		int color = 0xff000000; // alpha

		// Non-positive brightness gives opaque black, and non-positive saturation below gives a
		// grey.
		if ( brightness <= 0 ) return color;

		if ( brightness > 1 ) brightness = 1;

		final float v = brightness * 255.0f;
		final int value = Math.round ( v );

		if ( saturation <= 0 )
			color |= ( value << 16 ) | ( value << 8 ) | value;
		else {
			if ( saturation > 1 ) saturation = 1;
			// Only the fractional part of the hue is kept, so 1.25 and -0.75 both act as 0.25
			// before the hue is split into six sectors.
			hue -= Math.floor ( hue );
			hue *= 6.0f;

			final int i = ( int ) hue;
			final float f = hue - i;
			final int p = Math.round ( v * ( 1 - saturation ) );
			final int q = Math.round ( v * ( 1 - saturation * f ) );
			final int t = Math.round ( v * ( 1 - ( saturation * ( 1 - f ) ) ) );

			// For example, hue 0.25 at full saturation and brightness gives i = 1, f = 0.5, q = t
			// = 128 and p = 0, so red is 128, green 255 and blue 0.
			switch ( i ) {
				case 0:
					color |= ( value << 16 ) | ( t << 8 ) | p;
					break;

				case 1:
					color |= ( q << 16 ) | ( value << 8 ) | p;
					break;

				case 2:
					color |= ( p << 16 ) | ( value << 8 ) | t;
					break;

				case 3:
					color |= ( p << 16 ) | ( q << 8 ) | value;
					break;

				case 4:
					color |= ( t << 16 ) | ( p << 8 ) | value;
					break;

				case 5:
					color |= ( value << 16 ) | ( p << 8 ) | q;
					break;

				default:
					throw new IllegalStateException ();
			}
		}

		return color;
	}

	@Contract ( pure = true )
	public static float lerp ( final float a, final float b, final float x )
	{
		// An x outside 0 to 1 extrapolates past a or b.
		return a + x * ( b - a );
	}

	@Contract ( pure = true )
	public static float step ( float x )
	{
		// NaN fails both tests and is returned unchanged.
		if ( x < 0 ) x = 0;
		else if ( x > 1 ) x = 1;

		return x;
	}
}
