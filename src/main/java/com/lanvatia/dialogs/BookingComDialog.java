/*
 * Full-screen dialog that shows caller-supplied HTML in a WebView. When it was opened for a route,
 * closing it hands the coordinates to a maps directions link. Declining through the button, the
 * close icon or the back key adds one to booking_no_thanks_count in preferences and then runs
 * backAction, while tapping the web content only dismisses. The views use a Utils built with the
 * stored prefix, but backAction and onBackPressed use the field instance built without one.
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

import com.lanvatia.R;
import com.lanvatia.utils.Utils;

public class BookingComDialog extends Dialog {
    private final String coordinates;
    private final String html;
    private final Utils utils;
    /**
     * When true, closing opens directions to coordinates and the title shows hot_deals_title; when
     * false, the title is blank.
     */
    private final boolean isRoute;
    private final Activity activity;
    /**
     * Assigned in onCreate and read again by onBackPressed.
     */
    private SharedPreferences prefs;

    public BookingComDialog(Activity activity, String html, String coordinates, boolean isRoute) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.activity = activity;
        this.html = html;
        this.coordinates = coordinates;
        this.isRoute = isRoute;
        utils = new Utils(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            setContentView(R.layout.booking_com_dialog);

            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String prefix = prefs.getString("prefix", "_" + Utils.getCountry(activity));
            Utils utils = new Utils(activity, prefix);

            final Button bookingComDialogBtn = findViewById(R.id.bookingComDialogBtn);
            final ImageButton closeDialog = findViewById(R.id.closeDialog);
            final TextView logoText = findViewById(R.id.logoText);
            final TextView bookingComDialogTitle = findViewById(R.id.bookingComDialogTitle);

            utils.setLogoText(logoText, "LanvaTia");

            WebView view = findViewById(R.id.webView);
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setLoadsImagesAutomatically(true);
            // The HTML is loaded with an https base URL, so relative links in it resolve against
            // that origin. JavaScript is enabled for the page's scripts.
            view.loadDataWithBaseURL("https://.", html, "text/html" , "utf-8", "");

            if (isRoute) {
                utils.setText(bookingComDialogTitle, Utils.Font.REGULAR, utils.getLocalizedString("hot_deals_title"));
            } else {
                bookingComDialogTitle.setText("");
            }

            utils.setText(bookingComDialogBtn, Utils.Font.REGULAR, utils.getLocalizedString("no_thanks"));

            bookingComDialogBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each decline adds one to the stored count, so 2 becomes 3, before the route
                    // launch that may follow.
                    int noThanksCount = prefs.getInt("booking_no_thanks_count", 0);
                    prefs.edit().putInt("booking_no_thanks_count", ++noThanksCount).apply();
                    utils.logFirebaseEvent("click_booking_no_thanks", null);

                    backAction();
                }
            });

            closeDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int noThanksCount = prefs.getInt("booking_no_thanks_count", 0);
                    prefs.edit().putInt("booking_no_thanks_count", ++noThanksCount).apply();
                    utils.logFirebaseEvent("click_booking_close", null);

                    backAction();
                }
            });

            // A tap on the page dismisses the dialog without counting a decline and without
            // starting directions.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    utils.logFirebaseEvent("click_booking_web_view", null);

                    BookingComDialog.this.dismiss();
                }
            });
        } catch (Exception e) {
            // A setup failure skips the counter but still runs backAction, so a route request
            // still reaches the maps link.
            backAction();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key counts as a decline and logs the same event as the no-thanks button.
        int noThanksCount = prefs.getInt("booking_no_thanks_count", 0);
        prefs.edit().putInt("booking_no_thanks_count", ++noThanksCount).apply();
        utils.logFirebaseEvent("click_booking_no_thanks", null);

        backAction();
    }


    /**
     * Dismisses first, then for routes opens a maps directions URL with coordinates as the
     * destination, so "48.1,11.5" gives daddr=48.1,11.5. If no app can handle the link,
     * startActivity throws and a toast is shown instead.
     */
    public void backAction() {
        this.dismiss();

        if (isRoute) {
            String geoUri = "https://maps.google.com/maps?daddr=" + coordinates;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                utils.showToast("Problem to open Google Maps");
            }
        }
    }

}
