/*
 * Shows the settings screen. Two switches write their state to preferences as soon as they change,
 * and three text-size buttons store the tapped button's own pixel text size as "font_size".
 * Sign-out ends the Firebase session and also logs out of Facebook, and a language reset sends the
 * user back to the language picker. On back, the current choices are logged as Firebase events
 * before the screen closes.
 */
package com.lanvatia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.lanvatia.utils.Utils;

@SuppressLint("NewApi")
public class SettingsActivity extends Activity {
	private Switch notificationsSwitch;
	private Switch hotDealsSwitch;
	private Button btnTextSizeSmall;
	private Button btnTextSizeMedium;
	private Button btnTextSizeLarge;
	private SharedPreferences prefs;
	private FirebaseAuth mAuth;
	/**
	 * Static, so it is shared by all instances. It is set in onCreate and used again by
	 * onBackPressed as the fallback font size.
	 */
	private static int defaultTextSize;

	private Utils utils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String prefix = prefs.getString("prefix", "_" + Utils.getCountry(this));
		utils = new Utils(SettingsActivity.this, prefix);
		utils.setActionBar(utils.getLocalizedString("settings_menu"));
		notificationsSwitch = findViewById(R.id.switch1);
		hotDealsSwitch = findViewById(R.id.switch2);

		Button btnSignOut = findViewById(R.id.btnSignOut);
		Button btnChangeLanguage = findViewById(R.id.btnChangeLanguage);

		TextView lblTextSize = this.findViewById(R.id.lblTextSize);

		this.btnTextSizeSmall = this.findViewById(R.id.btnTextSizeSmall);
		this.btnTextSizeMedium = this.findViewById(R.id.btnTextSizeMedium);
		this.btnTextSizeLarge = this.findViewById(R.id.btnTextSizeLarge);

		mAuth = FirebaseAuth.getInstance();

		utils.setText(notificationsSwitch, Utils.Font.LIGHT, utils.getLocalizedString("castles_notifications"));
		utils.setText(hotDealsSwitch, Utils.Font.LIGHT, utils.getLocalizedString("show_hot_deals"));
		utils.setText(lblTextSize, Utils.Font.LIGHT, utils.getLocalizedString("text_size"));
		utils.setText(btnChangeLanguage, Utils.Font.LIGHT, utils.getLocalizedString("switch_language"));

		// The sign-out row is only made visible while a Firebase user is signed in.
		if (mAuth.getCurrentUser() != null) {
			((View) btnSignOut.getParent()).setVisibility(View.VISIBLE);
			utils.setText(btnSignOut, Utils.Font.LIGHT, utils.getLocalizedString("sign_out"));
		}

		// Notifications default to off and hot deals to on when nothing is stored yet.
		notificationsSwitch.setChecked(prefs.getBoolean("castles_notifications", false));
		hotDealsSwitch.setChecked(prefs.getBoolean("show_hotels_hot_deals", true));

		notificationsSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("castles_notifications", isChecked).apply();
			}
		});

		hotDealsSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("show_hotels_hot_deals", isChecked).apply();
			}
		});

		// Default size in pixels: 28 dp on tablets and 18 dp elsewhere, converted for the display
		// density.
		defaultTextSize = utils.isTablet() ? utils.convertDpToPixel(28f) : utils.convertDpToPixel(18f);

		float savedFontSize = prefs.getFloat("font_size", defaultTextSize);

		// Exact float comparison works because the setTextSize methods store the tapped button's
		// own getTextSize value, so the same button matches on reload as long as its text size is
		// unchanged. A value that matches no button highlights the small button.
		if (savedFontSize == btnTextSizeSmall.getTextSize()) {
			btnTextSizeSmall.setAlpha(1f);
			btnTextSizeMedium.setAlpha(0.5f);
			btnTextSizeLarge.setAlpha(0.5f);
		} else if (savedFontSize == btnTextSizeMedium.getTextSize()) {
			btnTextSizeMedium.setAlpha(1f);
			btnTextSizeSmall.setAlpha(0.5f);
			btnTextSizeLarge.setAlpha(0.5f);
		} else if (savedFontSize == btnTextSizeLarge.getTextSize()) {
			btnTextSizeLarge.setAlpha(1f);
			btnTextSizeSmall.setAlpha(0.5f);
			btnTextSizeMedium.setAlpha(0.5f);
		} else {
			btnTextSizeSmall.setAlpha(1f);
			btnTextSizeMedium.setAlpha(0.5f);
			btnTextSizeLarge.setAlpha(0.5f);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent main = new Intent(SettingsActivity.this, StartActivity.class);
			main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(main);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		utils.logFirebaseEvent("settings_castles_notifications_" + String.valueOf(notificationsSwitch.isChecked()), null);
		utils.logFirebaseEvent("settings_hot_deals_" + String.valueOf(hotDealsSwitch.isChecked()), null);
		// The size is logged as a float, so 54.0 becomes settings_text_size_54.0.
		utils.logFirebaseEvent("settings_text_size_" + String.valueOf(prefs.getFloat("font_size", defaultTextSize)), null);
		super.onBackPressed();
	}

	public void signOut(View view) {
		mAuth.signOut();
		LoginManager.getInstance().logOut();
		// Along with both sign-outs, the stored uid is reset to empty and the button's parent row
		// is hidden again, matching how onCreate showed it.
		prefs.edit().putString("firebase_uid", "").apply();
		((View) view.getParent()).setVisibility(View.GONE);
	}

	/**
	 * Each text-size handler dims the other two buttons to half opacity, stores its own button's
	 * pixel text size and shows that button at full opacity.
	 */
	public void setTextSizeSmall(View view) {
		btnTextSizeMedium.setAlpha(0.5f);
		btnTextSizeLarge.setAlpha(0.5f);

		prefs.edit().putFloat("font_size", ((TextView) view).getTextSize()).apply();
		view.setAlpha(1f);
	}

	public void setTextSizeMedium(View view) {
		btnTextSizeSmall.setAlpha(0.5f);
		btnTextSizeLarge.setAlpha(0.5f);

		prefs.edit().putFloat("font_size", ((TextView) view).getTextSize()).apply();
		view.setAlpha(1f);
	}

	public void setTextSizeLarge(View view) {
		btnTextSizeMedium.setAlpha(0.5f);
		btnTextSizeSmall.setAlpha(0.5f);

		prefs.edit().putFloat("font_size", ((TextView) view).getTextSize()).apply();
		view.setAlpha(1f);
	}

	public void changeLanguage(View view) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = prefs.edit();
		// MainActivity checks for an empty prefix; with one it stays on the language list instead
		// of forwarding to StartActivity.
		editor.putString("prefix", "");
		editor.apply();

		startActivity(new Intent(SettingsActivity.this, MainActivity.class));
	}
}
