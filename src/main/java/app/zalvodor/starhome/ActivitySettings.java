/*
 * Hosts the preference screen from user_settings in a fragment placed into the shared root layout.
 * A shared listener keeps a preference's summary in step with its value, and bindSummary applies
 * it once with the stored value. The language preference then gets its own listener that, on any
 * change, finishes the activity with a SETTING_CHANGELANGUAGE result so the caller can react.
 */
package app.zalvodor.starhome;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;

public class ActivitySettings extends BaseActivity {
	
	/**
	 * A list preference's summary becomes the entry label matching the value, or null when the
	 * value is not among the entry values (index -1). Ringtone preferences keep their summary, and
	 * any other preference shows the raw string. Returning true lets the change be stored.
	 */
	private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();
			 
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);
				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
			} else if (!(preference instanceof RingtonePreference)) {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			
			return true;
		}
	};
	
	private Toolbar toolbar;
	private FrameLayout contentFrame;
 
	/**
	 * The stored value is read as a string that defaults to empty, and the listener is called
	 * directly so the summary is right before any change.
	 */
	private static void bindSummary(Preference preference) {
		// Set the listener to watch for value changes
		preference.setOnPreferenceChangeListener(summaryListener);
		
		// Trigger this listener immediately with saved preference value
		summaryListener.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_activity);
		
		this.toolbar = (Toolbar) findViewById(R.id.toolbar_act);
		toolbar.setTitle(getResources().getString(R.string.settings));
		setSupportActionBar(toolbar);
		
		// Get ActionBar and set home-button enabled
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
		
		this.contentFrame = (FrameLayout) findViewById(R.id.rootact_content);
		contentFrame.addView(this.getLayoutInflater().inflate(R.layout.content_settings, null));
		
		// Display the fragment as the main content.
		getFragmentManager().beginTransaction().replace(R.id.rootact_content, new SettingsFragment()).commit();
	}
	
	public static class SettingsFragment extends PreferenceFragment {
		
		Preference languagePref;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.user_settings);
			
			// Listen for language preference change
			languagePref = findPreference("Bahasa");
			// bindSummary must run before the next line: it sets the first summary, and then its
			// listener is replaced, since a preference holds one change listener. Later language
			// changes therefore do not update the summary; they end the activity instead.
			bindSummary(languagePref);
			languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Intent data = new Intent();
					data.putExtra("SETTING_CHANGELANGUAGE", true);
					// Returning true below still stores the new language, while the activity
					// closes with RESULT_OK and the flag.
					getActivity().setResult(RESULT_OK, data);
					getActivity().finish();
					return true;
				}
			});
		}
	}
	
}
