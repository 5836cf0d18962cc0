/*
 * Shows a full-screen prompt inviting the user to rate the app, with localized text and a logo
 * line. A rating bar animates up to five stars after a one-second delay. The rate button opens the
 * app's store page through an ACTION_VIEW intent, and the close button dismisses the dialog.
 */
package com.lanvatia.dialogs;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanvatia.R;
import com.lanvatia.utils.Utils;

public class UnlockPremiumDialog extends Dialog {

    private Activity activity;
    private Utils utils;

    public UnlockPremiumDialog(Activity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.activity = activity;
        // Preferences and Utils are prepared in the constructor, so onCreate can use utils
        // directly. The prefix falls back to an underscore plus the device country.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        String prefix = prefs.getString("prefix", "_" + Utils.getCountry(this.activity));
        utils = new Utils(this.activity, prefix);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_unlock_premium);

        TextView donationText = findViewById(R.id.donationText);
        Button btnRateUs = findViewById(R.id.btnRateUs);
        ImageButton btnCloseDialog = findViewById(R.id.closeDialog);

        utils.setText(donationText, Utils.Font.LIGHT, utils.getLocalizedString("auto_unlock_premium"));
        utils.setText(btnRateUs, Utils.Font.LIGHT, utils.getLocalizedString("rta_dialog_title"));

        TextView logoText = findViewById(R.id.logoText);
        utils.setLogoText(logoText, "LanvaTia");

        RatingBar ratingBar = findViewById(R.id.ratingBar);
        // Animates the "rating" property through setRating, from the bar's current value to 5 over
        // 1000 ms, starting 1000 ms after onCreate; for example, 0 to 5 stars in one second.
        ObjectAnimator animation = ObjectAnimator.ofFloat(ratingBar, "rating", ratingBar.getRating(), 5f);
        animation.setDuration(1000);
        animation.setStartDelay(1000);
        animation.start();

        // The store link is built from this app's package name, so it points at the listing for
        // whichever package is running.
        btnRateUs.setOnClickListener(v ->
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + activity.getPackageName()))));

        btnCloseDialog.setOnClickListener(v -> dismiss());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
