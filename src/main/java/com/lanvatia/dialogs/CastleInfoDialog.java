/*
 * Full-screen dialog that lists a castle's address, phone and opening hours from a CastleInfoItem,
 * showing each section only when its text is not empty. Tapping the address or the phone copies it
 * to the clipboard, and the address tap also sends a content-view analytics event tagged with the
 * castle id. Any exception during setup closes the dialog through the back-press path.
 */
package com.lanvatia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.lanvatia.R;
import com.lanvatia.entities.CastleInfoItem;
import com.lanvatia.utils.Utils;

public class CastleInfoDialog extends Dialog
{
    private Activity activity;
    private final CastleInfoItem castleInfoItem;

    public CastleInfoDialog(Activity activity, CastleInfoItem castleInfoItem) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.activity = activity;
        this.castleInfoItem = castleInfoItem;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try
        {
            setContentView(R.layout.castle_info_dialog);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String prefix = prefs.getString("prefix", "_" + Utils.getCountry(activity));
            final Utils utils = new Utils(activity, prefix);

            RelativeLayout infoAddressLayout = findViewById(R.id.infoAddressLayout);
            RelativeLayout infoPhoneLayout = findViewById(R.id.infoPhoneLayout);
            RelativeLayout infoHoursLayout = findViewById(R.id.infoHoursLayout);

            TextView addressText = findViewById(R.id.addressText);
            TextView phoneText = findViewById(R.id.phoneText);
            TextView hoursDaysText = findViewById(R.id.hoursDaysText);
            TextView hoursNumbersText = findViewById(R.id.hoursNumbersText);

            ImageButton closeDialog = findViewById(R.id.closeDialog);
            TextView logoText = findViewById(R.id.logoText);

            utils.setLogoText(logoText, "LanvaTia");

            String address = castleInfoItem.getAddress();
            String phone = castleInfoItem.getPhone();
            String hours = castleInfoItem.getHours();
            String castleId = castleInfoItem.getCastleId();

            // Sections are only ever switched to visible here; an empty field leaves its layout as
            // the inflated XML defines it.
            if (!address.equals("")) {
                infoAddressLayout.setVisibility(View.VISIBLE);
                utils.setText(addressText, Utils.Font.LIGHT, address);
            }

            if (!phone.equals("")) {
                infoPhoneLayout.setVisibility(View.VISIBLE);
                utils.setText(phoneText, Utils.Font.LIGHT, phone);
            }

            // Hours hold two parts separated by ";": "Mon-Fri;10-18" puts "Mon-Fri" in the days
            // view and "10-18" in the numbers view, and anything after a second ";" is not shown.
            // A value without ";" throws at index 1, and the catch closes the dialog.
            if (!hours.equals("")) {
                infoHoursLayout.setVisibility(View.VISIBLE);

                utils.setText(hoursDaysText, Utils.Font.LIGHT, hours.split(";")[0]);
                utils.setText(hoursNumbersText, Utils.Font.LIGHT, hours.split(";")[1]);
            }

            // address and phone are effectively final locals captured by these lambdas, so each
            // tap copies the value read when the dialog was built.
            addressText.setOnClickListener((view) -> {
                utils.copyToClipboard(address);
                Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Copied phone number", castleId));
            });

            phoneText.setOnClickListener((view) -> {
                utils.copyToClipboard(phone);
            });

            closeDialog.setOnClickListener((view) -> CastleInfoDialog.this.dismiss());

        } catch (Exception e) {
            this.onBackPressed();
        }
    }
}
