/*
 * Grid adapter for picking a country. Each tile shows a flag, a castle cover and the country name,
 * and an inactive country also gets a dimmed cover with a "Coming Soon" overlay. Tapping an active
 * tile stores its country code under "country" in default SharedPreferences and starts
 * MainActivity, while inactive tiles ignore taps. Sizes are fixed in the constructor from the
 * column width and reused for layout params and Picasso resizing.
 */
package com.lanvatia.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvatia.MainActivity;
import com.lanvatia.R;
import com.lanvatia.entities.CountryItem;
import com.lanvatia.utils.Utils;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CountriesListGridViewAdapter extends BaseAdapter {

    private Context context;
    private List<CountryItem> items;
    private int columnWidth, columnHeight;
    private Utils utils;
    private SharedPreferences prefs;

    public CountriesListGridViewAdapter(Context context, List<CountryItem> items, int columnWidth) {
        this.context = context;
        this.items = items;
        this.utils = new Utils(context);
        // The field is the given width less 16 dp, with no tablet variant here.
        this.columnWidth = columnWidth - utils.convertDpToPixel(16.0F);
        // Uses the unreduced constructor argument, not the field: with 300 passed in, columnHeight
        // = 300 + 300/3 = 400 (integer division).
        columnHeight = columnWidth + columnWidth / 3;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CountryItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        final CountryItem country = getItem(position);
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_country, null);
            // These params are replaced by params1 before the view is returned, so the tile ends
            // up columnWidth wide and columnWidth plus 80 dp (tablet) or 60 dp tall; columnHeight
            // only sizes the cover image.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    columnWidth, columnHeight);
            convertView.setLayoutParams(params);

            holder = new ViewHolder();

            holder.imageView = convertView.findViewById(R.id.cover);
            holder.flag = convertView.findViewById(R.id.flag);
            holder.countryTitle = convertView.findViewById(R.id.title);
            holder.comingSoonText = convertView.findViewById(R.id.comingSoonText);
            holder.comingSoonContainer = convertView.findViewById(R.id.comingSoonContainer);

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    columnWidth, columnWidth +
                    utils.convertDpToPixel(utils.isTablet() ? 80.0F : 60.0F));

            convertView.setLayoutParams(params1);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // Both branches set visibility and alpha, because a recycled tile may have shown the other
        // state.
        if (!country.isActive()) {
            holder.comingSoonContainer.setVisibility(View.VISIBLE);
            utils.setLogoText(holder.comingSoonText, "Coming Soon");
            holder.imageView.setAlpha(0.6F);
        } else {
            holder.comingSoonContainer.setVisibility(View.GONE);
            holder.imageView.setAlpha(1F);
        }

        utils.setLogoText(holder.countryTitle, country.getCountryName());

        // The active check is repeated at click time against the list's current item at this
        // position.
        convertView.setOnClickListener(v -> {
            if (items.get(position).isActive()) {
                utils.logFirebaseEvent("click_country_" + items.get(position).getCountryCode(), null);
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // the new code is already visible when the activity starts.
                prefs.edit().putString("country", items.get(position).getCountryCode()).apply();
                context.startActivity(new Intent(context, MainActivity.class));
            }
        });

        // The flag is a 30 dp square from the resource named code plus "_fl", and the cover is
        // cropped to columnWidth by columnHeight; both load offline in RGB_565.
        try {
            Picasso.with(context)
                    .load(utils.getDrawableResId(country.getCountryCode() + "_fl"))
                    .resize(utils.convertDpToPixel(30.0F), utils.convertDpToPixel(30.0F))
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .config(Bitmap.Config.RGB_565)
                    .into(holder.flag);

            Picasso.with(context)
                    .load(utils.getDrawableResId(country.getCountryCode() + "_castle_cover"))
                    .centerCrop()
                    .resize(columnWidth, columnHeight)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .config(Bitmap.Config.RGB_565)
                    .into(holder.imageView);
        } catch (OutOfMemoryError error) {
            // Any failure, out-of-memory included, is only logged; if the flag load throws, the
            // cover load is skipped for that bind.
            Log.e("FATAL", error.getMessage());
        } catch (Exception ex) {
            Log.e("FATAL", ex.getMessage());
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView imageView, flag;
        TextView countryTitle, comingSoonText;
        RelativeLayout comingSoonContainer;
    }

}
