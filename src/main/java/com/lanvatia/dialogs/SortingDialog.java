/*
 * Offers three ways to sort the places list: by distance, by rating highest first, or by rating
 * lowest first, stored as 0, 1 and 2 under the "filter_sort" preference. The current choice gets a
 * rounded background while the others are white. Tapping an option saves it, closes the dialog and
 * asks the hosting activity to rebuild its list with an empty string and that order. The host must
 * therefore be a PlacesActivity, or the cast fails.
 */
package com.lanvatia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.TextView;

import com.lanvatia.PlacesActivity;
import com.lanvatia.R;
import com.lanvatia.utils.Utils;

public class SortingDialog extends Dialog {

    private Activity activity;

    public SortingDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sorting);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String prefix = prefs.getString("prefix", "_" + Utils.getCountry(activity));
        Utils utils = new Utils(activity, prefix);

        TextView sortByDistance = findViewById(R.id.sortByDistance);
        TextView sortByRatingDesc = findViewById(R.id.sortByRatingDesc);
        TextView sortByRatingAsc = findViewById(R.id.sortByRatingAsc);
        utils.setText(sortByDistance, Utils.Font.REGULAR, utils.getLocalizedString("distance"));
        utils.setText(sortByRatingDesc, Utils.Font.REGULAR, utils.getLocalizedString("stars") + ": MAX - min");
        utils.setText(sortByRatingAsc, Utils.Font.REGULAR, utils.getLocalizedString("stars") + ": min - MAX");

        // With nothing stored, the default is 1 (rating, highest first) when all countries are
        // selected and 0 (distance) otherwise. A stored value outside 0 to 2 matches no case, so
        // every option keeps its layout background.
        switch (prefs.getInt("filter_sort", utils.isAllCountries() ? 1 : 0)) {
            case 0:
                sortByDistance.setBackgroundResource(R.drawable.rounded);
                sortByRatingDesc.setBackgroundColor(Color.WHITE);
                sortByRatingAsc.setBackgroundColor(Color.WHITE);
                break;

            case 1:
                sortByDistance.setBackgroundColor(Color.WHITE);
                sortByRatingDesc.setBackgroundResource(R.drawable.rounded);
                sortByRatingAsc.setBackgroundColor(Color.WHITE);
                break;

            case 2:
                sortByDistance.setBackgroundColor(Color.WHITE);
                sortByRatingDesc.setBackgroundColor(Color.WHITE);
                sortByRatingAsc.setBackgroundResource(R.drawable.rounded);
                break;
        }

        sortByDistance.setOnClickListener(v -> {
            // apply updates the in-memory preferences at once, so the getInt passed to the list
            // already returns 0 before the disk write finishes. The same holds for the other two
            // options with 1 and 2.
            prefs.edit().putInt("filter_sort", 0).apply();
            dismiss();
            ((PlacesActivity) activity).placeItemsIntoList("", prefs.getInt("filter_sort", 0));
        });

        sortByRatingDesc.setOnClickListener(v -> {
            prefs.edit().putInt("filter_sort", 1).apply();
            dismiss();
            ((PlacesActivity) activity).placeItemsIntoList("", prefs.getInt("filter_sort", 1));
        });

        sortByRatingAsc.setOnClickListener(v -> {
            prefs.edit().putInt("filter_sort", 2).apply();
            dismiss();
            ((PlacesActivity) activity).placeItemsIntoList("", prefs.getInt("filter_sort", 2));
        });
    }
}
