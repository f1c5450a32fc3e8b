/*
 * Robolectric test of the settings screen: it opens the preference activity, finds its fragment in
 * the content view and drives each text setting's dialog as a user would. The toast, or its
 * absence, tells rejected input from accepted input. The default shared preferences then show
 * which values were finally stored.
 */
package ar.org.dortarix.penrose;

import static android.os.Looper.getMainLooper;
import static ar.org.dortarix.penrose.PenrosePreferenceFragment.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith ( RobolectricTestRunner.class )
public class PenrosePreferenceActivityTest
{
	// JUnit makes a new instance for each test, so each test gets its own activity; screen and
	// prefs below are built from it and must stay declared after it.
	private final PenrosePreferenceActivity activity = Robolectric.setupActivity ( PenrosePreferenceActivity.class );
	private final PreferenceScreen screen = ( ( PreferenceFragment ) activity.getFragmentManager ().findFragmentById (
			android.R.id.content ) ).getPreferenceScreen ();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences ( activity );

	/** Types text into the preference's dialog as a user does and presses OK; returns the toast. */
	private String enter ( final String key, final String text )
	{
		// Without the reset a toast from an earlier entry would still be the latest, so an
		// accepted entry, which shows none, could not return null.
		ShadowToast.reset ();
		final EditTextPreference preference = ( EditTextPreference ) screen.findPreference ( key );
		preference.performClick ( screen );
		preference.getEditText ().setText ( text );
		( ( AlertDialog ) preference.getDialog () ).getButton ( DialogInterface.BUTTON_POSITIVE ).performClick ();
		// Runs the posted work so that a toast shown in answer to the click is recorded before it
		// is read.
		shadowOf ( getMainLooper () ).idle ();
		return ShadowToast.getTextOfLatestToast ();
	}

	@Test
	public void showsTheFourSettingsAndValidatesInput ()
	{
		assertEquals ( 4, screen.getPreferenceCount () );
		assertEquals ( KEY_PREF_REFRESH, screen.getPreference ( 2 ).getKey () );
		assertEquals ( KEY_PREF_STROKE, screen.getPreference ( 3 ).getKey () );

		assertNull ( enter ( KEY_PREF_DIMENSION, "7" ) );
		assertNull ( enter ( KEY_PREF_SCALE, "50" ) );
		assertEquals ( "The dimension must be between 2 and 11", enter ( KEY_PREF_DIMENSION, "12" ) );
		assertEquals ( "The scale must be between 5 and 100", enter ( KEY_PREF_SCALE, "4" ) );
		// Each of these is expected to get the digits-only toast rather than a range message,
		// including 99999999999, which is all digits but above 2147483647.
		for ( final String bad : new String[] { "abc", "-3", "99999999999" } )
			assertEquals ( bad, "Please enter digits only", enter ( KEY_PREF_DIMENSION, bad ) );

		// The rejected entries after them leave the last accepted values, 7 and 50, in place.
		assertEquals ( "7", prefs.getString ( KEY_PREF_DIMENSION, null ) );
		assertEquals ( "50", prefs.getString ( KEY_PREF_SCALE, null ) );
	}
}
