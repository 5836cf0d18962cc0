/*
 * Builds the home screen. It reads the language prefix, labels the four menu buttons and the
 * other-countries heading, and fills a two-column grid with the castle apps that Utils lists.
 * LocationService starts at once when both location permissions are held; otherwise they are
 * requested and onRequestPermissionsResult starts the service once they are granted.
 * NotificationService is initialised and started on every creation, whatever the permission
 * answer. Each open method takes a View so it can serve as a click handler, and each starts one
 * screen.
 */
package com.lanvatia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvatia.adapters.CountriesGridViewAdapter;
import com.lanvatia.services.LocationService;
import com.lanvatia.services.NotificationService;
import com.lanvatia.utils.Utils;

/**
 * Home screen: opens the castle list, the map, settings and about, shows the castle apps of the
 * other countries, starts LocationService once location is granted and runs NotificationService.
 */
@SuppressLint("NewApi")
public class StartActivity extends Activity {
	/**
	 * Ties the permission answer back to this request in onRequestPermissionsResult.
	 */
	private static final int RC_LOCATION = 1;

	private Utils utils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The same fallback as the other screens: the saved prefix, else an underscore plus the
		// country.
		String prefix = prefs.getString("prefix", "_" + Utils.getCountry(this));
		utils = new Utils(StartActivity.this, prefix);
		utils.setActionBar(getString(R.string.app_name));
		// The home screen has nowhere to go up to.
		if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(false);

		utils.setText(findViewById(R.id.btnList), Utils.Font.LIGHT, utils.getLocalizedString("start_list"));
		utils.setText(findViewById(R.id.btnMap), Utils.Font.LIGHT, utils.getLocalizedString("start_map"));
		utils.setText(findViewById(R.id.btnSettings), Utils.Font.LIGHT, utils.getLocalizedString("settings_menu"));
		utils.setText(findViewById(R.id.btnAbout), Utils.Font.LIGHT, utils.getLocalizedString("about_menu"));
		utils.setText(findViewById(R.id.lblOtherCountries), Utils.Font.REGULAR, utils.getLocalizedString("start_other_countries"));

		// Two columns, each half the display width, as in the country grid.
		int columnWidth = utils.getDisplayWidth() / 2;
		GridView grid = findViewById(R.id.countriesGrid);
		grid.setColumnWidth(columnWidth);
		grid.setNumColumns(2);
		grid.setAdapter(new CountriesGridViewAdapter(this, utils.getListAllCastlesApplications(), columnWidth, prefix));

		// Requested again on each creation while either permission is missing; a refusal leaves
		// the service unstarted.
		if (hasLocationPermission()) {
			startService(new Intent(this, LocationService.class));
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION}, RC_LOCATION);
		}

		new NotificationService(this).init().start();
	}

	/**
	 * LocationService only requests updates when both permissions are granted.
	 */
	private boolean hasLocationPermission() {
		return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Checks the real grant state instead of grantResults, so granting only one of the two
		// does not start the service.
		if (requestCode == RC_LOCATION && hasLocationPermission()) {
			startService(new Intent(this, LocationService.class));
		}
	}

	/**
	 * Each opener puts the new screen on top of this one without flags, so back returns here.
	 */
	public void openList(View view) {
		startActivity(new Intent(StartActivity.this, PlacesActivity.class));
	}

	public void openMap(View view) {
		startActivity(new Intent(StartActivity.this, MapActivity.class));
	}

	public void openSettings(View view) {
		startActivity(new Intent(StartActivity.this, SettingsActivity.class));
	}

	public void openAbout(View view) {
		startActivity(new Intent(StartActivity.this, AboutActivity.class));
	}
}
