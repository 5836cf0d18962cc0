/*
 * Shows a full-screen WebView with a body that is either a single web address to load or an HTML
 * string to render. For HTML content, users who lack premium access see an upgrade prompt when
 * their app language differs from the content's default language. The prompt offers a pro version
 * link and a subscription through the host activity. Any exception during setup closes the dialog.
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
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lanvatia.DetailsActivity;
import com.lanvatia.R;
import com.lanvatia.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfoDialog extends Dialog {

    /**
     * Either a bare http or https address or an HTML fragment; the regex check in onCreate decides
     * which.
     */
    private String body;
    private Activity activity;

    public InfoDialog(Activity activity, String body) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.activity = activity;
        this.body = body;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Everything after the window setup sits in this try block, so a failure in any view
        // lookup, Utils call or page load closes the dialog through onBackPressed.
        try {
            setContentView(R.layout.info_dialog);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String prefix = prefs.getString("prefix", "_" + Utils.getCountry(activity));
            Utils utils = new Utils(activity, prefix);
            ImageButton closeButton = findViewById(R.id.closeDialog);
            TextView logoText = findViewById(R.id.logoText);
            TextView translateInfo = findViewById(R.id.translateBuyPremium);
            Button btnUpgradePro = findViewById(R.id.buttonUpgradeToPro);
            Button btnSubscribe = findViewById(R.id.buttonSubscribe);
            WebView webView = findViewById(R.id.webView);
            utils.setLogoText(logoText, "LanvaTia");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            // Tablets get 150 percent text zoom, and all other devices the normal 100 percent.
            if (utils.isTablet())
                webView.getSettings().setTextZoom(150);
            else
                webView.getSettings().setTextZoom(100);


            //remove long click from webview body
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            // The listener returns true to consume long presses, and long clicks are also
            // disabled, so no text-selection or context menu appears over the content.
            webView.setLongClickable(false);
            Pattern pattern = Pattern.compile("^http(s:|:)//\\S+$");
            Matcher matcher = pattern.matcher(body.trim());
            if (!matcher.matches()) {
                webView.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);

                // The upsell needs a pro version to exist, the user to be neither premium nor
                // all-countries-with-premium, and the special content's default language to differ
                // from the app language.
                if (utils.existsProVersion() && !utils.isPremium() && !utils.isAllAndWithPremium()) {
                    String defaultLanguage = utils.getDefaultLanguageOfSpecialContent();
                    String appLang = utils.getLang();
                    if (!defaultLanguage.equals(appLang)) {
                        utils.setText(translateInfo, Utils.Font.LIGHT, utils.getLocalizedString("upgrade_to_translate"));
                        utils.setText(btnUpgradePro, Utils.Font.LIGHT, utils.getLocalizedString("pro_button"));
                        utils.setText(btnSubscribe, Utils.Font.LIGHT, utils.getLocalizedString("pro_subscribe_button"));
                        translateInfo.setVisibility(View.VISIBLE);
                        btnUpgradePro.setVisibility(View.VISIBLE);
                        btnSubscribe.setVisibility(View.VISIBLE);
                        btnUpgradePro.setOnClickListener(v -> {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(utils.getString("pro_version_url")));
                            activity.startActivity(intent);
                            utils.logFirebaseEvent("click_upgrade_pro_version_translate_info_dialog", null);
                            if (!utils.isDebugMode()) Answers.getInstance().logCustom(new CustomEvent("Click Upgrade Pro version from Info dialog"));
                        });
                        btnSubscribe.setOnClickListener(v -> {
                            ((DetailsActivity) activity).performSubscription();
                            utils.logFirebaseEvent("click_subscribe_info_dialog", null);
                            InfoDialog.this.onBackPressed();
                        });
                    }
                }
            } else {
                // group() returns the entire trimmed match, since matches() covered the whole
                // string.
                webView.loadUrl(matcher.group());
            }

            closeButton.setOnClickListener(v -> {
                InfoDialog.this.dismiss();
            });
        } catch (Exception ex) {
            onBackPressed();
        }
    }
}
