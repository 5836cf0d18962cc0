/*
 * Shows the about screen: it reads the stored language prefix, builds a Utils with it, fills the
 * labels and action bar with localized text and the app version, and offers support by e-mail and
 * a link to a Facebook page. The version string read in onCreate is kept in a field so that
 * openEmail can put it into the mail subject later.
 */
package com.lanvatia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvatia.utils.Utils;

@SuppressLint("NewApi")
public class AboutActivity extends Activity {
	private SharedPreferences prefs;
	private String prefix;
	private Utils utils;

	/**
	 * Stays empty if the package lookup fails, so the mail subject then carries only the prefix.
	 */
	private String versionText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to "_" followed by Utils.getCountry when no prefix has been stored yet.
		prefix = prefs.getString("prefix", "_" + Utils.getCountry(this));
		utils = new Utils(AboutActivity.this, prefix);

		TextView textAbout = findViewById(R.id.textViewAbout);
		TextView textVersion = findViewById(R.id.textViewVersion);
		TextView logoText = findViewById(R.id.logoText);
		Button btnEmail = findViewById(R.id.emailButton);
		Button btnFb = findViewById(R.id.fbButton);

		utils.setText(btnEmail, Utils.Font.LIGHT, "E-mail");
		utils.setText(btnFb, Utils.Font.LIGHT, "Facebook");
		utils.setLogoText(logoText, "LanvaTia");

		try {
			versionText = "v " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			utils.setText(textVersion, Utils.Font.LIGHT, versionText);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("FATAL", e.getMessage());
		}

		utils.setActionBar(utils.getLocalizedString("about_menu"));
		utils.setText(textAbout, Utils.Font.LIGHT, utils.getLocalizedString("about_message"));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent main = new Intent(AboutActivity.this, StartActivity.class);
			// CLEAR_TOP finishes any activities above an existing StartActivity instead of
			// stacking a second one on top.
			main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(main);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void openEmail(View view) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@castle-guide.example", null));
		// With versionName 4.0.2 and prefix _hu the subject ends in "LanvaTia v 4.0.2_hu".
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "User request | LanvaTia " + versionText + prefix);
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Body...");
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	public void openFacebook(View view) {
		Intent fbIntent = new Intent(Intent.ACTION_VIEW);
		fbIntent.setData(Uri.parse("https://www.facebook.com/examplepage/"));
		startActivity(fbIntent);
	}
}
