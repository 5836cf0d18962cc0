/*
 * Shows a full-screen donation prompt with three choices: buy the pro version, donate, or decline.
 * Each choice logs an analytics event through Utils and dismisses the dialog. Buying opens the pro
 * version URL in a browser, and donating hands off to the host activity. Declining or closing adds
 * to a step counter kept in LocalStorage. The decline and close controls are revealed only after a
 * one-second delay.
 */
package com.lanvatia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lanvatia.DetailsActivity;
import com.lanvatia.R;
import com.lanvatia.utils.LocalStorage;
import com.lanvatia.utils.Utils;

public class DonateUsDialog extends Dialog {

    private static final String KEY_POPUP_CLOSE = "popup_donate_us_close";
    private static final String KEY_POPUP_NO = "popup_donate_us_no";
    private static final String KEY_POPUP_SHOW_AD = "popup_donate_us_show_ad";
    private static final String AD_IS_FINISHED = "ad_is_finished";
    private static final String AD_CLICK_ON = "ad_click_on";
    private static final String AD_LEFT_WITHOUT_FIINISH = "ad_left_without_finish";
    private Button btnNoHelp;
    private Button btnDonate;
    private Button btnBuyPro;
    private ImageButton closeDialog;
    private Activity activity;
    private SharedPreferences prefs;
    private Utils utils;
    private boolean adIsLoaded = false;

    /**
     * Reads the stored "prefix" preference, falling back to an underscore plus the device country
     * from Utils.getCountry. It builds the Utils helper with that prefix, and every localized
     * string and logged event below goes through this helper.
     */
    public DonateUsDialog(Activity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.activity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String prefix = prefs.getString("prefix", "_" + Utils.getCountry(activity));
        utils = new Utils(activity, prefix);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set layout to fillscreen
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // requestWindowFeature must run before setContentView, or the framework throws; the window
        // is also stretched to full screen and given the DialogAnimation style here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_donate_us);
        // load default data and elements
        TextView donationText = findViewById(R.id.donationText);
        btnDonate = findViewById(R.id.btnDonate);
        btnBuyPro = findViewById(R.id.btnBuyPro);
        btnNoHelp = findViewById(R.id.btnNoHelp);
        closeDialog = findViewById(R.id.closeDialog);
        utils.setText(donationText, Utils.Font.LIGHT, utils.getLocalizedString("donate_us_text"));
        utils.setText(btnDonate, Utils.Font.LIGHT, utils.getLocalizedString("donate_button"));
        utils.setText(btnBuyPro, Utils.Font.LIGHT, utils.getLocalizedString("pro_button"));
        utils.setText(btnNoHelp, Utils.Font.LIGHT, utils.getLocalizedString("donate_us_no"));
        TextView logoText = findViewById(R.id.logoText);
        utils.setLogoText(logoText, "LanvaTia");

        // Dismisses before launching the ACTION_VIEW intent for the pro_version_url string, so the
        // dialog is already gone when the browser or store opens; the click is also logged to
        // Answers.
        btnBuyPro.setOnClickListener(v -> {
            utils.logFirebaseEvent("donate_click_buy_pro", null);
            DonateUsDialog.this.dismiss();
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(utils.getString("pro_version_url")));
            activity.startActivity(intent);
            Answers.getInstance().logCustom(new CustomEvent("Click 'BUY PRO VERSION' from DonateUsDialog dialog"));
        });
        // The host activity must be a DetailsActivity; any other Activity makes this cast throw
        // ClassCastException when Donate is tapped.
        btnDonate.setOnClickListener(v -> {
            utils.logFirebaseEvent("donate_click_donate", null);
            DonateUsDialog.this.dismiss();
            ((DetailsActivity) activity).buyDonation();
        });
        // Declining and closing behave the same: each adds 2 to the LocalStorage step counter and
        // dismisses. Only the logged event name differs.
        btnNoHelp.setOnClickListener(v -> {
            utils.logFirebaseEvent(KEY_POPUP_NO, null);
            LocalStorage.setNumberOfUserStepsBreaking(LocalStorage.getNumberOfUserStepsBreaking() + 2);
            DonateUsDialog.this.dismiss();
        });
        closeDialog.setOnClickListener(v -> {
            utils.logFirebaseEvent(KEY_POPUP_CLOSE, null);
            LocalStorage.setNumberOfUserStepsBreaking(LocalStorage.getNumberOfUserStepsBreaking() + 2);
            DonateUsDialog.this.dismiss();
        });
        // The Handler is created in onCreate on the main thread, so this runnable touches views on
        // the UI thread after 1000 ms. Only then do the decline button and close icon become
        // visible and start their alpha animations, and the close icon becomes clickable.
        new Handler().postDelayed(() -> {

            btnNoHelp.setVisibility(View.VISIBLE);
            closeDialog.setVisibility(View.VISIBLE);
            btnNoHelp.setAnimation(utils.getAlphaAnimation(0.f, 0.8f, 1000, 1000));
            closeDialog.setAnimation(utils.getAlphaAnimation(0.f, 0.2f, 3000, 10000));
            closeDialog.setClickable(true);
        }, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
