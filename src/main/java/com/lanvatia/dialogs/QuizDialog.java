/*
 * Shows a full-screen dialog that either loads a web page or asks a quiz question on a given
 * topic. The body decides which: a bare http or https URL is loaded into the WebView as it is. Any
 * other text is escaped into HTML under the title and shown with yes and no buttons. Either answer
 * sends analytics events, sets a per-topic preference flag marking the quiz answered, and closes
 * the dialog.
 */
package com.lanvatia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lanvatia.R;
import com.lanvatia.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuizDialog extends Dialog {

    private Activity activity;
    private String topic;
    private String title;
    private String body;

    public QuizDialog(Activity activity, String title, String body, String topic) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.activity = activity;
        this.title = title;
        this.body = body;
        this.topic = topic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stretches the window to fill the screen and attaches the enter and exit animation style
        // before the layout is inflated.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Any exception during setup is swallowed, such as a missing view or a null body. The
        // dialog is then closed through back-press handling instead of crashing.
        try {
            setContentView(R.layout.quiz_info_dialog);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String prefix = prefs.getString("prefix", "_" + Utils.getCountry(activity));
            Utils utils = new Utils(activity, prefix);

            ImageButton btnCloseDialog = findViewById(R.id.closeDialog);
            TextView logoText = findViewById(R.id.logoText);
            Button buttonYes = findViewById(R.id.buttonYes);
            Button buttonNo = findViewById(R.id.buttonNo);
            WebView webView = findViewById(R.id.webView);

            utils.setLogoText(logoText, "LanvaTia");

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            // Tablets get 150 percent text zoom, other devices 120.
            webView.getSettings().setTextZoom(utils.isTablet() ? 150 : 120);

            // Consuming long clicks and disabling them keeps the WebView from starting text
            // selection on a long press.
            webView.setOnLongClickListener(v -> true);
            webView.setLongClickable(false);

            // A body that is just a URL is opened directly; anything else is shown as a question with answer buttons
            Matcher matcherUrl = Pattern.compile("^http(s:|:)//\\S+$").matcher(body.trim());
            if (!matcherUrl.matches()) {
                String data = "<h4 align=\"justify\">%s</h4><p align=\"justify\">%s</p>";
                // Both strings are HTML-escaped so characters like < and & show literally, and
                // newlines in the body become break tags.
                String result = String.format(data, TextUtils.htmlEncode(title), TextUtils.htmlEncode(body).replace("\n", "</br>"));
                webView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);

                utils.setText(buttonYes, Utils.Font.LIGHT, utils.getLocalizedString("rta_dialog_ok"));
                utils.setText(buttonNo, Utils.Font.LIGHT, utils.getLocalizedString("no_thanks"));

                buttonYes.setOnClickListener(v -> {
                    utils.logFirebaseEvent("click_quiz_" + topic + "_yes", null);
                    // The Answers event is skipped in debug mode, while the Firebase event above
                    // is always sent.
                    if (!utils.isDebugMode())
                        Answers.getInstance().logCustom(new CustomEvent("Click 'YES' quiz " + topic));
                    // For topic "food" this sets "quizfoodAnswered". Both buttons set the same
                    // flag, so either answer counts, but only yes shows the thanks toast.
                    prefs.edit().putBoolean("quiz" + topic + "Answered", true).apply();
                    utils.showToast(utils.getLocalizedString("add_thanks"));
                    dismiss();
                });

                buttonNo.setOnClickListener(v -> {
                    utils.logFirebaseEvent("click_quiz_" + topic + "_no", null);
                    if (!utils.isDebugMode())
                        Answers.getInstance().logCustom(new CustomEvent("Click 'NO' quiz " + topic));
                    prefs.edit().putBoolean("quiz" + topic + "Answered", true).apply();
                    dismiss();
                });
            } else {
                webView.loadUrl(matcherUrl.group());
            }

            btnCloseDialog.setOnClickListener(v -> dismiss());
        } catch (Exception ignored) {
            onBackPressed();
        }
    }
}
