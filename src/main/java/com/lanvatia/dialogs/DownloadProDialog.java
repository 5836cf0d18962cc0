/*
 * Shows a small upsell dialog with a Buy Pro button and a second button whose purpose depends on
 * two flags. The flags are set by the caller before show(). In all-countries mode that button
 * starts a subscription on the host activity. In single-country mode it opens the Utils popup
 * instead, when the "more castles" flag is set. A single onClick handler routes both buttons by
 * view id.
 */
package com.lanvatia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lanvatia.DetailsActivity;
import com.lanvatia.R;
import com.lanvatia.utils.Utils;

public class DownloadProDialog extends Dialog implements android.view.View.OnClickListener {

    private static final String KEY_POPUP_BUY_PRO = "popup_buy_pro";
    private static final String KEY_POPUP_SUBSCRIBE = "popup_subscribe";
    private static final String AD_IS_FINISHED = "ad_is_finished";
    private static final String AD_CLICK_ON = "ad_click_on";
    private static final String AD_LEFT_WITHOUT_FIINISH = "ad_left_without_finish";
    private Activity activity;
    private SharedPreferences prefs;
    private Utils utils;
    /**
     * Both flags are read only in onCreate, which runs on the first show(). So
     * showSubscriptionButton and showMoreCastles must be called before show() to take effect. The
     * defaults are subscription on and more castles off.
     */
    private boolean showSubscriptionButton = true;
    private boolean showMoreCastles = false;


    public DownloadProDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String prefix = prefs.getString("prefix", "_" + Utils.getCountry(activity));
        utils = new Utils(activity, prefix);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog);
        // load default data and elements
        Button buyPro = findViewById(R.id.dialogButtonBuyPro);
        Button subscribe = findViewById(R.id.dialogButtonSubscription);
        TextView proDesc = findViewById(R.id.text);
        // In single-country mode the subscribe button is visible only when showMoreCastles is set.
        // In all-countries mode it is forced visible when showSubscriptionButton is set, and
        // otherwise keeps the visibility from the layout.
        if (!utils.isAllCountries()) {
            if (showMoreCastles) {
                subscribe.setVisibility(View.VISIBLE);
            } else {
               subscribe.setVisibility(View.GONE);
            }
        } else {
            if (showSubscriptionButton) {
                subscribe.setVisibility(View.VISIBLE);
            }
        }


        utils.setText(buyPro, Utils.Font.LIGHT, utils.getLocalizedString("pro_button"));
        utils.setText(subscribe, Utils.Font.LIGHT, utils.getLocalizedString("pro_subscribe_button"));
        utils.setText(proDesc, Utils.Font.LIGHT, utils.getLocalizedString("pro_description"));
        TextView logoText = findViewById(R.id.logoText);
        utils.setLogoText(logoText, "LanvaTia");

        buyPro.setOnClickListener(this);
        subscribe.setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Dismisses first, then opens pro_version_url with ACTION_VIEW and logs the click to
            // both Firebase and Answers.
            case R.id.dialogButtonBuyPro:
                utils.logFirebaseEvent(KEY_POPUP_BUY_PRO, null);
                DownloadProDialog.this.dismiss();
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(utils.getString("pro_version_url")));
                activity.startActivity(intent);
                Answers.getInstance().logCustom(new CustomEvent("Click 'BUY PRO VERSION' from DownloadPro dialog"));
                break;
            case R.id.dialogButtonSubscription:
                // The subscription flag is checked first, so when both flags are true the
                // subscription path wins. When neither is true the click does nothing and the
                // dialog stays open. The subscription path needs a DetailsActivity host.
                if (showSubscriptionButton) {
                    ((DetailsActivity) activity).performSubscription();
                    utils.logFirebaseEvent("click_subscribe_download_pro_dialog", null);
                    DownloadProDialog.this.dismiss();
                } else
                if (showMoreCastles) {
                    // Opens the popup through Utils, then dismisses this dialog.
                    utils.showWocPopup(activity, 5);
                    DownloadProDialog.this.dismiss();
                }
                break;
        }
    }

    public void showSubscriptionButton(boolean showSubscriptionButton) {
        this.showSubscriptionButton = showSubscriptionButton;
    }

    public void showMoreCastles(boolean show) {
        this.showMoreCastles = show;
    } 
}
