/*
 * Starts crash reporting and the Facebook SDK, then lets the user pick the content language that
 * the rest of the app reads from the "prefix" preference. The list always holds the same eight
 * languages; when one of the country checks matches, that country's language is moved to the top.
 * A tap stores the chosen prefix and opens StartActivity. Back and backToCountries return to the
 * country grid in all-countries mode and go to the home screen otherwise. When a prefix is already
 * stored, StartActivity is launched at once.
 */
package com.lanvatia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookSdk;
import com.lanvatia.adapters.LanguagesListViewAdapter;
import com.lanvatia.entities.LanguageItem;
import com.lanvatia.utils.Utils;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements OnItemClickListener {
	private SharedPreferences prefs;
	/**
	 * Filled once in onCreate. onItemClick indexes it by the tapped row position, so its order
	 * must match what the adapter shows.
	 */
	private List<LanguageItem> langs;
	private LanguagesListViewAdapter adapter;
	private Utils utils;

	/**
	 * Values written to the "prefix" preference; each begins with an underscore.
	 */
	private static final String HU = "_hu";
	private static final String PL = "_pl";
	private static final String DE = "_de";
	private static final String CZ = "_cz";
	private static final String EN = "_en";
	private static final String RU = "_ru";
	private static final String SK = "_sk";
	private static final String UA = "_ua";
	/**
	 * Names shown for each language, written in that language itself.
	 */
	private static final String HU_LANG = "Magyar";
	private static final String PL_LANG = "Polski";
	private static final String DE_LANG = "Deutsch";
	private static final String CS_LANG = "Český";
	private static final String RU_LANG = "Русский";
	private static final String SK_LANG = "Slovenský";
	private static final String UA_LANG = "Українська";
	private static final String EN_LANG = "English";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Crash reporting is switched off for debug builds, where BuildConfig.DEBUG is true.
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(BuildConfig.DEBUG).build()).build());

        // The id, name and debug flag are set first so they are in place when the SDK initializes.
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.setApplicationName(getString(R.string.app_name));
        FacebookSdk.setIsDebugEnabled(BuildConfig.DEBUG);
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_main);
		utils = new Utils(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A non-empty prefix means a language was already chosen; SettingsActivity.changeLanguage
		// clears it to empty so the user lands back here.
		if (!prefs.getString("prefix", "").equals("")) {
			startActivity(new Intent(MainActivity.this, StartActivity.class), savedInstanceState);
		}

		langs = new ArrayList<LanguageItem>();

		// The first matching check wins, so a device for which several checks hold gets the order
		// of the earliest one. The remaining languages follow in prefix order CZ, DE, EN, HU, PL,
		// RU, SK, UA; Germany, for example, yields DE, CZ, EN, HU, PL, RU, SK, UA.
		if (utils.isPoland()) {
			langs.add(new LanguageItem(PL, PL_LANG));
			langs.add(new LanguageItem(CZ, CS_LANG));
			langs.add(new LanguageItem(DE, DE_LANG));
			langs.add(new LanguageItem(EN, EN_LANG));
			langs.add(new LanguageItem(HU, HU_LANG));
			langs.add(new LanguageItem(RU, RU_LANG));
			langs.add(new LanguageItem(SK, SK_LANG));
			langs.add(new LanguageItem(UA, UA_LANG));
		} else if (utils.isUkraine()) {
			langs.add(new LanguageItem(UA, UA_LANG));
			langs.add(new LanguageItem(CZ, CS_LANG));
			langs.add(new LanguageItem(DE, DE_LANG));
			langs.add(new LanguageItem(EN, EN_LANG));
			langs.add(new LanguageItem(HU, HU_LANG));
			langs.add(new LanguageItem(PL, PL_LANG));
			langs.add(new LanguageItem(RU, RU_LANG));
			langs.add(new LanguageItem(SK, SK_LANG));
		} else if (utils.isCzechRepublic()) {
			langs.add(new LanguageItem(CZ, CS_LANG));
			langs.add(new LanguageItem(DE, DE_LANG));
			langs.add(new LanguageItem(EN, EN_LANG));
			langs.add(new LanguageItem(HU, HU_LANG));
			langs.add(new LanguageItem(PL, PL_LANG));
			langs.add(new LanguageItem(RU, RU_LANG));
			langs.add(new LanguageItem(SK, SK_LANG));
			langs.add(new LanguageItem(UA, UA_LANG));
		} else if (utils.isGermany()) {
			langs.add(new LanguageItem(DE, DE_LANG));
			langs.add(new LanguageItem(CZ, CS_LANG));
			langs.add(new LanguageItem(EN, EN_LANG));
			langs.add(new LanguageItem(HU, HU_LANG));
			langs.add(new LanguageItem(PL, PL_LANG));
			langs.add(new LanguageItem(RU, RU_LANG));
			langs.add(new LanguageItem(SK, SK_LANG));
			langs.add(new LanguageItem(UA, UA_LANG));
		} else if (utils.isSlovakia()) {
			langs.add(new LanguageItem(SK, SK_LANG));
			langs.add(new LanguageItem(CZ, CS_LANG));
			langs.add(new LanguageItem(DE, DE_LANG));
			langs.add(new LanguageItem(EN, EN_LANG));
			langs.add(new LanguageItem(HU, HU_LANG));
			langs.add(new LanguageItem(PL, PL_LANG));
			langs.add(new LanguageItem(RU, RU_LANG));
			langs.add(new LanguageItem(UA, UA_LANG));
		} else if (utils.isHungary()) {
			langs.add(new LanguageItem(HU, HU_LANG));
			langs.add(new LanguageItem(CZ, CS_LANG));
			langs.add(new LanguageItem(DE, DE_LANG));
			langs.add(new LanguageItem(EN, EN_LANG));
			langs.add(new LanguageItem(PL, PL_LANG));
			langs.add(new LanguageItem(RU, RU_LANG));
			langs.add(new LanguageItem(SK, SK_LANG));
			langs.add(new LanguageItem(UA, UA_LANG));
		} else if (utils.isGB() || utils.isGbAll()) {
			langs.add(new LanguageItem(EN, EN_LANG));
			langs.add(new LanguageItem(CZ, CS_LANG));
			langs.add(new LanguageItem(DE, DE_LANG));
			langs.add(new LanguageItem(HU, HU_LANG));
			langs.add(new LanguageItem(PL, PL_LANG));
			langs.add(new LanguageItem(RU, RU_LANG));
			langs.add(new LanguageItem(SK, SK_LANG));
			langs.add(new LanguageItem(UA, UA_LANG));
		} else {
			langs.add(new LanguageItem(CZ, CS_LANG));
			langs.add(new LanguageItem(DE, DE_LANG));
			langs.add(new LanguageItem(EN, EN_LANG));
			langs.add(new LanguageItem(HU, HU_LANG));
			langs.add(new LanguageItem(PL, PL_LANG));
			langs.add(new LanguageItem(RU, RU_LANG));
			langs.add(new LanguageItem(SK, SK_LANG));
			langs.add(new LanguageItem(UA, UA_LANG));
		}
		
		TextView logoText = findViewById(R.id.logoText);
		ListView listView = findViewById(R.id.languagesList);

		adapter = new LanguagesListViewAdapter(MainActivity.this, R.layout.language_list_item, langs);
		adapter.notifyDataSetChanged();
		listView.setAdapter(adapter);
		listView.destroyDrawingCache();
		listView.invalidateViews();
		// This activity handles row taps itself through onItemClick.
		listView.setOnItemClickListener(MainActivity.this);

		utils.setLogoText(logoText, "LanvaTia");
    }
    
    @Override
    public void onBackPressed() {
		// Same routing as backToCountries.
		if (utils.isAllCountries()) {
			startActivity(new Intent(MainActivity.this, CountriesActivity.class));
	    } else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
		    intent.addCategory(Intent.CATEGORY_HOME);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(intent);
	    }
	}
	
	/**
	 * apply updates the in-memory preferences at once and writes to disk in the background, so
	 * StartActivity already sees the new prefix.
	 */
	private void updateValue(String value) {
	    prefs.edit().putString("prefix", value).apply();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions follow the langs order, so position 0 on a Hungarian device stores "_hu".
		updateValue(langs.get(position).getPrefix());
		startActivity(new Intent(MainActivity.this, StartActivity.class));
	}

	/**
	 * Same routing as onBackPressed: the country grid in all-countries mode, otherwise the home
	 * screen through a new-task HOME intent.
	 */
	public void backToCountries(View view) {
		if (utils.isAllCountries()) {
			startActivity(new Intent(MainActivity.this, CountriesActivity.class));
	    } else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
		    intent.addCategory(Intent.CATEGORY_HOME);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(intent);
	    }
	}
}
