/*
 * Hosts the settings fragment after applying defaults from the preference XML.
 */
package ar.org.dortarix.penrose;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

@SuppressWarnings ( "deprecation" )
public class PenrosePreferenceActivity extends PreferenceActivity
{
	@Override
	protected void onCreate ( final Bundle savedInstanceState )
	{
		super.onCreate ( savedInstanceState );

		// With readAgain false, defaults are written only if they were never applied before, so
		// stored choices stay.
		PreferenceManager.setDefaultValues ( this, R.xml.preferences_penrose, false );

		// On recreation the fragment manager restores the fragment, so it is added only on first
		// creation.
		if ( savedInstanceState == null ) {
			getFragmentManager ().beginTransaction ().replace ( android.R.id.content,
					new PenrosePreferenceFragment () ).commit ();
		}
	}
}
