/*
 * A settings screen built from an XML preference resource: it hides sections that do not apply,
 * fills the provider choice lists from the offer, banner, interstitial and clip modules, and acts
 * on taps by clearing data, switching push registration, toggling a backend marker file and
 * setting other flags. While resumed it listens for shared preference changes to keep list
 * summaries current and to apply the debug age-gate mode. On pause it re-initialises offers if the
 * offer provider changed and asks the main proxy to apply preferences. Launched with the
 * "openTimePicker" extra, it turns the daily reminder on, opens its time dialog and finishes once
 * that dialog closes.
 */
package com.ixtenix.talkingpierre.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.funnetworks.push.PushRegistrar;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.TimePreference;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.options.DefaultOptions;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil.AgeCheckDebug;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.talkingpierre.R;

public class Preferences extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	private static final String className = Preferences.class.getName();

	/**
	 * Set only by the offer provider list's listener; onPause reads and resets it so Offers.init
	 * runs once per visit in which that choice changed.
	 */
	boolean providersChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first: every findPreference call below looks up keys defined by this resource.
		addPreferencesFromResource(R.xml.preferences);

		PreferenceCategory debugCategory = (PreferenceCategory) findPreference("debugCategory");
		if(debugCategory != null) 
		{
			// The debug category is dropped whenever the resource defines it, so its entries are
			// never shown on this screen.
			this.getPreferenceScreen().removePreference(debugCategory);
		}

		// Any one condition hides the notifications section: push unsupported, an API level below
		// 8 (Froyo), or no "pnp" key in the "prefs" file.
		if(!TalkingFriendsApplication.getPushNotifications().isSupported()  || Build.VERSION.SDK_INT<Build.VERSION_CODES.FROYO || !this.getSharedPreferences("prefs", MODE_PRIVATE).contains("pnp")) 
		{			
			CheckBoxPreference cb = (CheckBoxPreference) this.findPreference("notifications");
			PreferenceCategory cat = (PreferenceCategory) this.findPreference("notifications_category");
			cat.removePreference(cb);
			this.getPreferenceScreen().removePreference(cat);
		}

		// The checkbox is set from whether the marker file exists, so the file on disk, not the
		// stored preference, decides its state each time the screen opens.
		CheckBoxPreference cbDevel = (CheckBoxPreference) findPreference("devBackend");
		if(cbDevel != null)
			cbDevel.setChecked(FunNetworks.getDevelFile().exists());

		/* Offer providers here. */

		ListPreference offerProvidersList = (ListPreference) findPreference("offerProvidersManualList");

		if(offerProvidersList != null)
		{
			offerProvidersList.setEntries(Offers.PROVIDER_NAMES);
			offerProvidersList.setEntryValues(Offers.PROVIDER_NAMES);

			// getEntry is null when nothing is stored or the stored value matches no current
			// entry. For example, a provider name that is no longer offered falls back to the
			// first entry, so the summary never shows null.
			if(offerProvidersList.getEntry() == null)
				offerProvidersList.setValueIndex(0);

			offerProvidersList.setSummary(offerProvidersList.getEntry());

			// Returning true lets the new value be saved; only this list also flags a change,
			// because only offers need re-initialising on pause.
			offerProvidersList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					providersChanged = true;
					return true;
				}
			});
		}

		/* Banner providers here. */

		ListPreference bannerProvidersList = (ListPreference) findPreference("bannerProvidersManualList");

		if(bannerProvidersList != null)
		{
			bannerProvidersList.setEntries(AdManager.availableProviders);
			bannerProvidersList.setEntryValues(AdManager.availableProviders);

			if(bannerProvidersList.getEntry() == null)
				bannerProvidersList.setValueIndex(0);

			bannerProvidersList.setSummary(bannerProvidersList.getEntry());

			bannerProvidersList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					return true;
				}
			});
		}

		/* Interstitial providers here. */

		ListPreference interstitialProvidersList = (ListPreference) findPreference("interstitialProvidersManualList");

		if(interstitialProvidersList != null)
		{
			// Interstitial choices come from the main proxy's interstitial object at runtime
			// rather than from a fixed array.
			Interstitial proxyInterstitial = TalkingFriendsApplication.getMainProxy().getInterstitial();
			interstitialProvidersList.setEntries(proxyInterstitial.getAvailableProviders());
			interstitialProvidersList.setEntryValues(proxyInterstitial.getAvailableProviders());

			if(interstitialProvidersList.getEntry() == null)
				interstitialProvidersList.setValueIndex(0);

			interstitialProvidersList.setSummary(interstitialProvidersList.getEntry());

			interstitialProvidersList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					return true;
				}
			});
		}

		/* Clip providers here. */

		ListPreference clipsProvidersList = (ListPreference) findPreference("clipProvidersManualList");

		if(clipsProvidersList != null)
		{
			clipsProvidersList.setEntries(DefaultOptions.getOptions());
			clipsProvidersList.setEntryValues(DefaultOptions.getOptions());

			if(clipsProvidersList.getEntry() == null)
				clipsProvidersList.setValueIndex(0);


		clipsProvidersList.setSummary(clipsProvidersList.getEntry());

			clipsProvidersList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					return true;
				}
			});
		}

		// Opened only to pick a reminder time: the reminder checkbox is ticked by simulating a
		// tap, then the time dialog is opened the same way.
		if(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("openTimePicker", false)) {
			final CheckBoxPreference reminderPreference = (CheckBoxPreference) findPreference("dailyReminder");
			final boolean wasChecked = reminderPreference.isChecked();
			if(!wasChecked) {
				// onItemClick takes a list position, not a preference index, so the position must
				// count category headers; indexOfPreference does that.
				getPreferenceScreen().onItemClick(null, null, indexOfPreference("dailyReminder"), 0);
			}

			TimePreference timePreference = (TimePreference) findPreference("dailyReminderTime");
			timePreference.setOnDialogClosed(new TimePreference.OnDialogClosedListener() {
				@Override
				public void onDialogClosed(boolean positiveResult) {
					// Cancelling the time dialog clicks the reminder off again when this picker turned
					// it on. The activity then finishes either way, because it was opened only for
					// this picker.
					if(!positiveResult && !wasChecked && reminderPreference.isChecked()) {
						getPreferenceScreen().onItemClick(null, null, indexOfPreference("dailyReminder"), 0);
					}

					finish();
				}
			});

			// Simulates a tap on the time row, which opens its dialog; the listener above then
			// finishes the activity when it closes.
			getPreferenceScreen().onItemClick(null, null, indexOfPreference("dailyReminderTime"), 0);
		}
		
		Preference debugText = findPreference("debugInfo");
		if (debugText != null) {
			String info = "Version type: PRO";
			info += "\nIs AdManager being used: false";
			info += "\n" + debugText.getSummary();
			
			debugText.setSummary(info);
		}
		
		updateDebugAgeGate();
	}

	/**
	 * Every top-level item is cast to PreferenceCategory, and each header and each child takes one
	 * list position. With categories A (2 children) and B (3 children), B's first child returns 4:
	 * A header 0, A's children 1 and 2, B header 3. An unknown key returns 0, the first header's
	 * position.
	 */
	private int indexOfPreference(String key) {
		PreferenceScreen ps = getPreferenceScreen();
		int uniq = 0; // list position, category headers included
		for(int x = 0; x < ps.getPreferenceCount(); x++) {
			PreferenceCategory cat = (PreferenceCategory) ps.getPreference(x);
			uniq++;
			for(int y = 0; y < cat.getPreferenceCount(); y++) {
				if(cat.getPreference(y).getKey().contentEquals(key))
					return uniq;
				else
					uniq++;
			}
		}
		return 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is attached only between onResume and onPause, so changes made while the
		// screen is hidden do not update it.
		this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		TalkingFriendsApplication.startSessionTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		TalkingFriendsApplication.stopSessionTimer();

		if(providersChanged)
		{
			providersChanged = false;

			Offers.init(this.getApplicationContext());
		}

		// Runs on every pause, whether or not anything changed.
		TalkingFriendsApplication.getMainProxy().applyPreferences();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();

		if(key.equals("clearData"))
		{
			// Clearing cached data and closing the Facebook session run off the UI thread and any
			// exception is dropped. The preference removal and toast below do not wait for that
			// thread.
			new Thread()
			{
				@Override
				public void run() {
					try {
						TalkingFriendsApplication.clearCachedData();
						TalkingFriendsApplication.FacebookSessionHelper.closeSession(Preferences.this);
					} catch(Exception ex) {
						// ignored
					}
				}
			}.start();

			// Stored YouTube credentials and Renren tokens are removed from the "prefs" file at
			// the same time.
			SharedPreferences sharedP = this.getSharedPreferences("prefs", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedP.edit();
			editor.remove("youtubeUsername");
			editor.remove("youtubePassword");
			editor.remove("renrenAccessToken");
			editor.remove("renrenExpires");
			editor.commit();
			Toast.makeText(this, this.getResources().getString(R.string.clear_toast), Toast.LENGTH_SHORT).show();
		}
		else
			if(key.equals("notifications"))
			{
				CheckBoxPreference cb =  (CheckBoxPreference) preference;
				// A CheckBoxPreference toggles itself before the tree click reaches here, so
				// isChecked is already the new state.
				if(cb.isChecked()) 
				{
					PushRegistrar.register(this.getApplicationContext());
					FlurryHelper.logEvent("PushNotifications", "subscribed", "yes");
				} 
				else
				{
					PushRegistrar.unregister(this.getApplicationContext());
					FlurryHelper.logEvent("PushNotifications", "subscribed", "no");
				}

			}
			else if(key.equals("devBackend")) {
				CheckBoxPreference cb =  (CheckBoxPreference) preference;
				if(cb.isChecked()) {
					try {
						// A failure to create the file is ignored; the checkbox is set again from
						// the file's existence the next time the screen is created.
						FunNetworks.getDevelFile().createNewFile();
					} catch(Exception e) {}	    
				} else {
					FunNetworks.getDevelFile().delete();
				}
			}
			else if (key.equals("localizationTesting")) {
				CheckBoxPreference cb =  (CheckBoxPreference) preference;
				if (cb.isChecked()) {

					// Written to the main proxy's own preferences file, so code reading that file
					// sees the flag, not just this screen's default store.
					TalkingFriendsApplication.getMainProxy().getSharedPreferences(TalkingFriendsApplication.getMainProxy().getPreferencesName(), Context.MODE_PRIVATE).edit().putBoolean("localizationTesting", true).commit();
				} else {
					TalkingFriendsApplication.getMainProxy().getSharedPreferences(TalkingFriendsApplication.getMainProxy().getPreferencesName(), Context.MODE_PRIVATE).edit().putBoolean("localizationTesting", false).commit();
				}
			}
			else if (key.equals("superstarMode")) {
				CheckBoxPreference cb =  (CheckBoxPreference) preference;
				TalkingFriendsApplication.setSuperstarMode(cb.isChecked());
			}
			else if (key.equals("consume")) {
				// The "consume" row only triggers a purchase restore through the main proxy's
				// purchase manager.
				TalkingFriendsApplication.getMainProxy().getPurchaseManager().restorePurchases();				
			}

		// Returning true marks every tap as handled, including keys with no branch above.
		return true;
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference connectionPref = findPreference(key);

		// Keeps a list's summary equal to its selected entry after any change, including ones made
		// in its dialog.
		if(connectionPref instanceof ListPreference) 
			connectionPref.setSummary(((ListPreference)connectionPref).getEntry());
		
		if (key.equals("debugAgeGate")) {
			// The stored string is an AgeCheckDebug name, since updateDebugAgeGate builds the
			// entries from enum names.
			AgeGateUtil.debugMode = AgeCheckDebug.valueOf(sharedPreferences.getString(key, null));
			updateDebugAgeGate();
		}
	}
	
	/**
	 * Entries are built from the AgeCheckDebug names only once. After that a saved selection wins
	 * and is pushed into AgeGateUtil.debugMode; with no selection, the current debugMode is shown
	 * and saved as the value.
	 */
	private void updateDebugAgeGate () {
		ListPreference p = (ListPreference) findPreference("debugAgeGate");
		if (p != null) {
			if (p.getEntries() == null) {				
				AgeCheckDebug[] modes = AgeCheckDebug.values();
				String[] names = new String[modes.length];
				for (int i = 0; i < modes.length; i++) {
					names[i] = modes[i].name();
				}
				
				p.setEntries(names);
				p.setEntryValues(names);
			}
			
			String name = (String) p.getEntry();

			if (name != null) {
				AgeGateUtil.debugMode = AgeCheckDebug.valueOf(name);
			} else {
				name = AgeGateUtil.debugMode.name();
			}
			p.setSummary(name);
			p.setValue(name);
		}
	}
}
