/*
 * Shows the "others" preference screen from XML and sets each text or list preference's summary to
 * its current value, refreshing it whenever a shared preference changes. onCreate walks the
 * preference tree once to fill summaries and then registers this activity as a change listener,
 * which onDestroy removes. Three STT preferences and the auto-acceptance checkbox are enabled only
 * for permission levels 1, 2 or 100.
 */
package sk.quadevia.taxiapp.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.R;

public class PrefOthersActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_others);
		// Summaries are filled before the listener is registered, so the starting values come from
		// this walk and not from change callbacks.
		initSummaries(getPreferenceScreen());
		// The listener is registered here and unregistered in onDestroy.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		// dostupnost STT preferencii viazanych na samotny STT
		boolean enable = MyApp.mPermissionLevel == 1 || MyApp.mPermissionLevel == 2 || MyApp.mPermissionLevel == 100; 
		// These keys must exist in pref_others with the cast types; otherwise the cast or the
		// setEnabled call fails.
		CheckBoxPreference sttPref = (CheckBoxPreference) findPreference("ui.stt"); 
		sttPref.setEnabled(enable);
		EditTextPreference sttPositiveAnswerPref = (EditTextPreference) findPreference("others.stt_positive_answer"); 
		sttPositiveAnswerPref.setEnabled(enable);
		EditTextPreference sttNegativeAnswerPref = (EditTextPreference) findPreference("others.stt_negative_answer"); 
		sttNegativeAnswerPref.setEnabled(enable);
		// kvoli auto akc. to je rovnako
		CheckBoxPreference autoAcceptancePref = (CheckBoxPreference) findPreference("others.auto_acceptance_enable");
		autoAcceptancePref.setEnabled(enable);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy()
	{
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void initSummaries(PreferenceGroup group)
	{
		// Recurses into categories and nested screens so that nested preferences also get
		// summaries; only leaf preferences reach setSummary.
		for (int i = 0; i < group.getPreferenceCount(); i++)
		{
			Preference p = group.getPreference(i);
			if (p instanceof PreferenceGroup)
				initSummaries((PreferenceGroup) p);
			else
				setSummary(p);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setSummary(Preference pref)
	{
		// Only text and list preferences get a summary, formatted as the current_value text, " :
		// ", then the value. For a list, the entry label is shown, not the stored value. Other
		// types, such as checkboxes, keep their summary.
		if (pref instanceof EditTextPreference) 
		{
	        EditTextPreference editTextPref = (EditTextPreference) pref;
	        pref.setSummary(getText(R.string.current_value) + " : " + editTextPref.getText());
	    }
		else if (pref instanceof ListPreference) 
		{
			ListPreference listPref = (ListPreference) pref;
			listPref.setSummary(getText(R.string.current_value) + " : " + listPref.getEntry());
		}  
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		// A key that is not on this screen gives null, which setSummary skips because neither
		// instanceof test matches.
		Preference pref = findPreference(key);
		setSummary(pref);
	}
}
