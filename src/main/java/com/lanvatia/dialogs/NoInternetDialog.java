/*
 * Shows a small untitled dialog telling the user there is no internet connection, with a localized
 * message and a logo line. Each time it is created it logs a "no_internet" analytics event, and
 * the OK button only dismisses it.
 */
package com.lanvatia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lanvatia.R;
import com.lanvatia.utils.Utils;

public class NoInternetDialog extends Dialog {

    private Activity activity;

    public NoInternetDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.no_internet_dialog);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A stored "prefix" value is used if present. Otherwise it falls back to an underscore
        // plus the device country, and the result is handed to Utils for the text lookups below.
        String prefix = prefs.getString("prefix", "_" + Utils.getCountry(activity));
        Utils utils = new Utils(activity, prefix);
        Button btnOk = findViewById(R.id.btnOk);
        TextView msgText = findViewById(R.id.message);
        utils.setLogoText(findViewById(R.id.logoText), "LanvaTia");
        utils.setText(msgText, Utils.Font.REGULAR, utils.getLocalizedString("no_internet_msg"));
        utils.logFirebaseEvent("no_internet", null);
        btnOk.setOnClickListener(v -> dismiss());
    }
}
