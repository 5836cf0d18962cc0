/*
 * Picks one of three routes at launch. It goes straight to the language picker when neither the
 * all-countries mode nor the GB-all mode is on, and to StartActivity when both a prefix and a
 * country are already stored. In every other case it shows a two-column grid of country entries.
 * Back always goes to the home screen rather than finishing the activity.
 */
package com.lanvatia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvatia.adapters.CountriesListGridViewAdapter;
import com.lanvatia.entities.CountryItem;
import com.lanvatia.utils.Utils;

import java.util.List;

public class CountriesActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Utils utils = new Utils(CountriesActivity.this);
		if (!utils.isAllCountries() && !utils.isGbAll()) {
			startActivity(new Intent(CountriesActivity.this, MainActivity.class));
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// An empty value for either key counts as not yet set up, so the grid is shown.
			if (prefs.getString("prefix", "").equals("") || prefs.getString("country", "").equals("")) {
				getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
				// Window features must be requested before setContentView, or Android throws.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(R.layout.activity_countries);

				TextView logoText = findViewById(R.id.logoText);
				GridView grid = findViewById(R.id.list);

				utils.setLogoText(logoText, "LanvaTia");

				List<CountryItem> list = utils.getListAllCastlesApplications();
				// Two equal columns: on a 1080-pixel-wide display each one is 540 pixels.
				int columnWidth = utils.getDisplayWidth() / 2;
				CountriesListGridViewAdapter adapter = new CountriesListGridViewAdapter(this, list, columnWidth);

				try {
					grid.setColumnWidth(columnWidth);
					grid.setNumColumns(2);
					grid.setAdapter(adapter);
					grid.destroyDrawingCache();
					grid.invalidateViews();
					adapter.notifyDataSetChanged();					
				} catch (Exception e) {
					Log.e("FATAL", e.getMessage());
					// Any failure while wiring the grid sends the user to the home screen.
					onBackPressed();
				}
			} else {
				startActivity(new Intent(CountriesActivity.this, StartActivity.class), savedInstanceState);
			}
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
