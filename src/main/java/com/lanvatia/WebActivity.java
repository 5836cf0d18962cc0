/*
 * Loads the address from the "url" extra into a WebView inside the app and styles the action bar
 * with the app name. The action bar's up button returns to the home screen, reusing an existing
 * one through CLEAR_TOP.
 */
package com.lanvatia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvatia.utils.Utils;

/**
 * Shows the page named by the extra "url" (opened from the notifications).
 */
@SuppressLint("NewApi")
public class WebActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Utils is built here only to set the action bar title.
		Utils utils = new Utils(WebActivity.this, prefs.getString("prefix", "_" + Utils.getCountry(this)));
		utils.setActionBar(getString(R.string.app_name));

		WebView webView = findViewById(R.id.webView);
		// Without a client, redirects leave the app for the browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// CLEAR_TOP returns to a home screen already in the stack instead of stacking a new
			// one.
			Intent main = new Intent(WebActivity.this, StartActivity.class);
			main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(main);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
