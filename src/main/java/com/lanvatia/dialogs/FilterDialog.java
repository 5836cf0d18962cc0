/*
 * Shows a full-screen filter editor for the places shown on the map or list, covering maximum
 * distance, minimum star rating, and an optional "show all ruins" switch. Every control writes its
 * value to default SharedPreferences as soon as it changes. The Apply button only dismisses the
 * dialog and asks the host activity to redraw from those preferences. Which host method is called
 * depends on the "from_activity" preference. The ruins switch can divert single-country,
 * non-premium users to a DownloadProDialog upsell.
 */
package com.lanvatia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvatia.MapActivity;
import com.lanvatia.PlacesActivity;
import com.lanvatia.R;
import com.lanvatia.utils.Utils;

public class FilterDialog extends Dialog {

    private Activity activity;
    private SharedPreferences prefs;
    private String prefix;
    private Utils utils;
    private boolean isNetworkAvailable;
    private RelativeLayout fiveStarLayout;
    private RelativeLayout fourStarLayout;
    private RelativeLayout threeStarLayout;
    private RelativeLayout twoStarLayout;
    private RelativeLayout oneStarLayout;
    private RelativeLayout noStarLayout;
    private SeekBar distanceSeekBar;
    private TextView distanceIndicatorLabel;
    private TextView distanceTextLabel;
    private TextView starsTextLabel;
    private Button btnApplyFilter;
    private CheckBox showCastlesRuins;
    private ImageButton closeDialog;
    /**
     * Distance preferences are stored in kilometres, and the seek bar progress is that value
     * divided by this factor.
     */
    public static final int DISTANCE_MULTIPLIER = 10;
    /**
     * Read only in onCreate, so setCountRuins must be called before the first show(). The default
     * zero hides the ruins checkbox entirely.
     */
    private int countRuins;

    public FilterDialog(Activity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filter_dialog);

        //initializing after creating dialog with existing view
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Preferences and Utils are built in onCreate, after the content view exists, rather than
        // in the constructor.
        prefix = prefs.getString("prefix", "_" + Utils.getCountry(activity));
        utils = new Utils(activity, prefix);
        isNetworkAvailable = utils.isNetworkAvailable();
        distanceSeekBar = findViewById(R.id.distanceSeekBar);
        distanceIndicatorLabel = findViewById(R.id.distanceIndicatorLabel);
        distanceTextLabel = findViewById(R.id.distanceTextLabel);
        starsTextLabel = findViewById(R.id.starsTextLabel);
        btnApplyFilter = findViewById(R.id.btnApplyFilter);
        showCastlesRuins = findViewById(R.id.showCastlesRuins);
        closeDialog = findViewById(R.id.closeDialog);
        fiveStarLayout = findViewById(R.id.fiveStarLayout);
        fourStarLayout = findViewById(R.id.fourStarLayout);
        threeStarLayout = findViewById(R.id.threeStarLayout);
        twoStarLayout = findViewById(R.id.twoStarLayout);
        oneStarLayout = findViewById(R.id.oneStarLayout);
        noStarLayout = findViewById(R.id.noStarLayout);


        //init localized strings
        btnApplyFilter.setText(utils.getLocalizedString("apply"));
        distanceTextLabel.setText(utils.getLocalizedString("distance"));
        starsTextLabel.setText(utils.getLocalizedString("stars"));

        //show all ruins check box
        if (countRuins == 0) {
            showCastlesRuins.setVisibility(View.GONE);
        } else {
            // The checkbox is restored from show_all_ruins, which defaults to false, and its label
            // includes the ruin count.
            showCastlesRuins.setChecked(prefs.getBoolean("show_all_ruins", false));
            showCastlesRuins.setText(String.format("Show %d more castles and ruins", countRuins));
            showCastlesRuins.setVisibility(View.VISIBLE);
        }

        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress maps linearly to kilometres except at the maximum, which is scaled 100
                // times further so it reaches the MAX label. With a maximum of 100, progress 30
                // gives 300 km, while progress 100 gives 100000 and shows as MAX.
                int distance = 0;
                if (seekBar.getProgress() == seekBar.getMax())
                    distance = seekBar.getProgress() * DISTANCE_MULTIPLIER * 100;
                else
                    distance = seekBar.getProgress() * DISTANCE_MULTIPLIER;
                setDistanceIndicatorLabel(distance);
            }
        });

        // Preferences are already saved when Apply is tapped, so this only redraws. A
        // "from_activity" value of "map" requires a MapActivity host. Any other value, including
        // the default "places", requires a PlacesActivity host. A mismatched host throws
        // ClassCastException.
        btnApplyFilter.setOnClickListener(v -> {
            FilterDialog.this.dismiss();
            utils.logFirebaseEvent("apply_filter", null);
            if (prefs.getString("from_activity", "places").equals("map")) ((MapActivity) activity).placeItemsOnMap();
            else ((PlacesActivity) activity).placeItemsIntoList("", prefs.getInt("filter_sort", 0));
        });

        showCastlesRuins.setOnClickListener(v -> {
            boolean checked = ((CheckBox) v).isChecked();
            if (checked) {
                // Single-country, non-premium users get the upsell when a pro version exists. In
                // that case show_all_ruins is not written and the box is unticked again.
                if (!utils.isAllCountries() && !utils.isPremium() && utils.existsProVersion()) {
                    ((CheckBox) v).setChecked(false);
                    // Subscription is turned off and more castles turned on, so the upsell's
                    // second button opens the Utils popup instead of starting a subscription.
                    DownloadProDialog dialog = new DownloadProDialog(activity);
                    dialog.showSubscriptionButton(false);
                    dialog.showMoreCastles(true);
                    dialog.show();
                } else {
                    utils.logFirebaseEvent("show_all_ruins_true", null);
                    prefs.edit().putBoolean("show_all_ruins", true).apply();
                }

            } else {
                utils.logFirebaseEvent("show_all_ruins_false", null);
                prefs.edit().putBoolean("show_all_ruins", false).apply();
            }
        });

        // The default 100000 means MAX. Because setDistanceIndicatorLabel writes its argument
        // back, opening the dialog rewrites filter_distance even if the user changes nothing.
        setDistanceIndicatorLabel(prefs.getInt("filter_distance", 100000));
        setStarsBackground();

        // Each star row saves its rating immediately, clears all six highlights, then highlights
        // itself. Closing without Apply still keeps the new rating.
        fiveStarLayout.setOnClickListener(v -> {
            prefs.edit().putInt("filter_rating", 5).apply();
            cleanBackgroundOnStarSections();
            v.setBackground(activity.getResources().getDrawable(R.color.greenTheme));
        });

        fourStarLayout.setOnClickListener(v -> {
            prefs.edit().putInt("filter_rating", 4).apply();
            cleanBackgroundOnStarSections();
            v.setBackground(activity.getResources().getDrawable(R.color.greenTheme));
        });

        threeStarLayout.setOnClickListener(v -> {
            prefs.edit().putInt("filter_rating", 3).apply();
            cleanBackgroundOnStarSections();
            v.setBackground(activity.getResources().getDrawable(R.color.greenTheme));
        });

        twoStarLayout.setOnClickListener(v -> {
            prefs.edit().putInt("filter_rating", 2).apply();
            cleanBackgroundOnStarSections();
            v.setBackground(activity.getResources().getDrawable(R.color.greenTheme));
        });

        oneStarLayout.setOnClickListener(v -> {
            prefs.edit().putInt("filter_rating", 1).apply();
            cleanBackgroundOnStarSections();
            v.setBackground(activity.getResources().getDrawable(R.color.greenTheme));
        });

        noStarLayout.setOnClickListener(v -> {
            prefs.edit().putInt("filter_rating", 0).apply();
            cleanBackgroundOnStarSections();
            v.setBackground(activity.getResources().getDrawable(R.color.greenTheme));
        });

        // Closing only dismisses; values already written to preferences stay, but the host list or
        // map is not redrawn.
        closeDialog.setOnClickListener(v -> {
            FilterDialog.this.dismiss();
        });

    }


    /**
     * Resets all six rating rows so that exactly one can be highlighted afterwards.
     */
    private void cleanBackgroundOnStarSections() {
        fiveStarLayout.setBackgroundColor(Color.TRANSPARENT);
        fourStarLayout.setBackgroundColor(Color.TRANSPARENT);
        threeStarLayout.setBackgroundColor(Color.TRANSPARENT);
        twoStarLayout.setBackgroundColor(Color.TRANSPARENT);
        oneStarLayout.setBackgroundColor(Color.TRANSPARENT);
        noStarLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Without a network connection the "no stars" row is highlighted, while the stored
     * filter_rating stays unchanged. A stored value outside 0 to 5 matches no case and leaves
     * every row unhighlighted.
     */
    private void setStarsBackground() {
        cleanBackgroundOnStarSections();
        // without network the rating filter is shown as "no stars"
        int stars = utils.isNetworkAvailable() ? prefs.getInt("filter_rating", 0) : 0;
        switch (stars) {
            case 5 :
                fiveStarLayout.setBackground(activity.getResources().getDrawable(R.color.greenTheme));
                break;
            case 4 :
                fourStarLayout.setBackground(activity.getResources().getDrawable(R.color.greenTheme));
                break;
            case 3 :
                threeStarLayout.setBackground(activity.getResources().getDrawable(R.color.greenTheme));
                break;
            case 2 :
                twoStarLayout.setBackground(activity.getResources().getDrawable(R.color.greenTheme));
                break;
            case 1 :
                oneStarLayout.setBackground(activity.getResources().getDrawable(R.color.greenTheme));
                break;
            case 0 :
                noStarLayout.setBackground(activity.getResources().getDrawable(R.color.greenTheme));
                break;
        }
    }

    /**
     * Updates the label, the seek bar position and the stored preference together. For example,
     * 250 gives "0 - 250 km" and progress 25. A value of 100000 gives "0 - MAX km" and progress
     * 10000, which SeekBar limits to its maximum.
     */
    private void setDistanceIndicatorLabel(int distance) {
        String km = distance < 100000 ? String.valueOf(distance) : "MAX";
        distanceIndicatorLabel.setText(String.format("0 - %s km", km));
        distanceSeekBar.setProgress(distance / DISTANCE_MULTIPLIER);
        prefs.edit().putInt("filter_distance", distance).apply();
    }

    public void setCountRuins(int countRuins) {
        this.countRuins = countRuins;
    }
}
