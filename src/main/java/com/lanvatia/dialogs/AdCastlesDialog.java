/*
 * Full-screen promotional dialog showing three slides, a localized caption and a button that opens
 * a store listing. Text comes through a Utils built with the prefix stored in preferences, which
 * falls back to "_" plus the device country. Any exception during setup closes the dialog through
 * the back-press path.
 */
package com.lanvatia.dialogs;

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
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.lanvatia.R;
import com.lanvatia.utils.Utils;

public class AdCastlesDialog extends Dialog
{
    private Activity activity;
    /**
     * Supplied by the caller and sent as the name of the custom analytics event when the download
     * button is tapped.
     */
    private String clickEvent;

    public AdCastlesDialog(Activity activity, String clickEvent) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.activity = activity;
        this.clickEvent = clickEvent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            setContentView(R.layout.dialog_ad_castles);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String prefix = prefs.getString("prefix", "_" + Utils.getCountry(activity));
            final Utils utils = new Utils(activity, prefix);

            ImageButton closeDialog = findViewById(R.id.closeDialog);
            TextView logoText = findViewById(R.id.logoText);
            TextView moreCastles = findViewById(R.id.moreCastles);
            SliderLayout adCoverSlider = findViewById(R.id.slider);
            Button freeDownloadBtn = findViewById(R.id.freeDownloadBtn);

            utils.setLogoText(logoText, "LanvaTia");
            utils.setText(moreCastles, Utils.Font.LIGHT, utils.getLocalizedString("more_castles"));

            closeDialog.setOnClickListener((view) -> {
                utils.logFirebaseEvent("click_download_castles_close", null);
                AdCastlesDialog.this.dismiss();
            });

            // Slides ad_cover_1, ad_cover_2 and ad_cover_3 are added in that order and scaled to
            // fit without cropping.
            for (int i = 1; i <= 3; i++) {
                DefaultSliderView textSliderView = new DefaultSliderView(activity);
                textSliderView
                    .image(utils.getDrawableResId("ad_cover_" + i))
                    .setScaleType(BaseSliderView.ScaleType.CenterInside)
                ;

                adCoverSlider.addSlider(textSliderView);
            }

            adCoverSlider.setPresetTransformer(SliderLayout.Transformer.Tablet);
            adCoverSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Top);
            // Each slide stays for 4000 ms, that is four seconds, before the tablet-style
            // transition.
            adCoverSlider.setDuration(4000);

            freeDownloadBtn.setOnClickListener((view) -> {
                utils.logFirebaseEvent("click_download_woc_from_ad_castles", null);

                Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse("https://play.google.com/store/apps/details?id=com.lanvatia.app.castles.free"));
                activity.startActivity(intent);

                // The custom event is skipped in debug mode, while the logFirebaseEvent call above
                // runs on every tap.
                if (!utils.isDebugMode()) {
                    Answers.getInstance().logCustom(new CustomEvent(clickEvent));
                }
            });
        } catch (Exception e) {
            // A Dialog's back-press cancels it when it is cancelable, which is the default, so a
            // failed setup does not leave a half-built screen showing.
            this.onBackPressed();
        }
    }
}
