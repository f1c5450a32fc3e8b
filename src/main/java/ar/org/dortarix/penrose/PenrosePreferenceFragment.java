/*
 * A settings screen that loads the preference XML and checks each edit before it is saved. Number
 * fields share a base listener that rejects anything other than plain digits or anything too large
 * for an int, shows a toast, and hands the parsed value to a subclass that checks its range.
 * Returning false from a listener keeps the old stored value. The wallpaper service reads the same
 * key constants.
 */
package ar.org.dortarix.penrose;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

public class PenrosePreferenceFragment extends PreferenceFragment
{
	/**
	 * Keys shared with the wallpaper service, which also reads and writes the last-seed key.
	 */
	public static final String KEY_PREF_DIMENSION = "pref_dimension";
	public static final String KEY_PREF_SCALE = "pref_scale";
	public static final String KEY_PREF_STROKE = "pref_stroke";
	public static final String KEY_PREF_REFRESH = "pref_refresh";
	public static final String KEY_PREF_LAST_SEED = "pref_last_seed";

	private EditTextPreference prefDimension;
	private EditTextPreference prefScale;
	private CheckBoxPreference prefStroke;
	private ListPreference prefRefresh;

	@SuppressWarnings ( "deprecation" )
	@Override
	public void onCreate ( final Bundle savedInstanceState )
	{
		super.onCreate ( savedInstanceState );

		addPreferencesFromResource ( R.xml.preferences_penrose );

		// The casts assume the XML declares these keys with these preference types; a missing key
		// returns null and this call throws a NullPointerException.
		prefDimension = ( EditTextPreference ) findPreference ( KEY_PREF_DIMENSION );
		prefDimension.setOnPreferenceChangeListener ( new OnDimensionPreferenceChangeListener () );

		prefScale = ( EditTextPreference ) findPreference ( KEY_PREF_SCALE );
		prefScale.setOnPreferenceChangeListener ( new OnScalePreferenceChangeListener () );

		prefRefresh = ( ListPreference ) findPreference ( KEY_PREF_REFRESH );
		prefRefresh.setOnPreferenceChangeListener ( new OnRefreshPreferenceChangeListener () );

		prefStroke = ( CheckBoxPreference ) findPreference ( KEY_PREF_STROKE );
		prefStroke.setOnPreferenceChangeListener ( new OnStrokePreferenceChangeListener () );

		setRetainInstance ( true );
	}

	private abstract class OnIntegerPreferenceChangeListener implements Preference.OnPreferenceChangeListener
	{
		@Override
		public boolean onPreferenceChange ( final Preference preference, final Object newValue )
		{
			// Edit-text and list preferences deliver their new value as a String.
			final String value = ( String ) newValue;
			if ( value == null ) return false;

			// Rejects signs, spaces, decimal points and the empty string, so any parsed value is
			// non-negative.
			if ( !value.matches ( "^\\d+$" ) ) {
				Toast.makeText ( getActivity (), R.string.pref_msg_digits, Toast.LENGTH_SHORT ).show ();
				return false;
			}

			// Digits only, but may still be too large for an int
			final int number;
			try {
				// For example, "3000000000" passes the digit test but overflows here.
				number = Integer.parseInt ( value );
			}
			catch ( final NumberFormatException e ) {
				Toast.makeText ( getActivity (), R.string.pref_msg_digits, Toast.LENGTH_SHORT ).show ();
				return false;
			}

			// Passes the value on to the int overload that the subclasses implement.
			return onPreferenceChange ( preference, number );
		}

		protected abstract boolean onPreferenceChange ( final Preference preference, final int value );
	}

	private class OnDimensionPreferenceChangeListener extends OnIntegerPreferenceChangeListener
	{
		@Override
		public boolean onPreferenceChange ( final Preference preference, final int value )
		{
			// Accepts 2 to 11 families; for example, 12 is refused with a toast and the old value
			// kept.
			if ( !( 2 <= value && value <= 11 ) ) {
				Toast.makeText ( getActivity (), R.string.pref_msg_dimension_range, Toast.LENGTH_SHORT ).show ();
				return false;
			}

			return true;
		}
	}

	private class OnScalePreferenceChangeListener extends OnIntegerPreferenceChangeListener
	{
		@Override
		public boolean onPreferenceChange ( final Preference preference, final int value )
		{
			// Accepts a scale from 5 to 100.
			if ( !( 5 <= value && value <= 100 ) ) {
				Toast.makeText ( getActivity (), R.string.pref_msg_scale_range, Toast.LENGTH_SHORT ).show ();
				return false;
			}

			return true;
		}
	}

	private class OnRefreshPreferenceChangeListener extends OnIntegerPreferenceChangeListener
	{
		@Override
		public boolean onPreferenceChange ( final Preference preference, final int value )
		{
			// The digit test already rules out negative values, so every value that reaches this
			// check is accepted; the service treats 0 as no automatic refresh.
			return value >= 0;
		}
	}

	private class OnStrokePreferenceChangeListener implements Preference.OnPreferenceChangeListener
	{
		@Override
		public boolean onPreferenceChange ( final Preference preference, final Object newValue )
		{
			// A checkbox change is accepted whenever a value is supplied.
			return newValue != null;
		}
	}
}
