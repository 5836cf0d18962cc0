/*
 * Grid adapter that shows one tile per CountryItem with a cropped castle cover and the country
 * name, and opens the country's store page when tapped. The constructor shrinks the given column
 * width once by a fixed dp margin. That width then sizes both the tile and the square image
 * Picasso loads from a local drawable. The prefix goes to Utils and also picks which text helper
 * draws the title.
 */
package com.lanvatia.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvatia.R;
import com.lanvatia.entities.CountryItem;
import com.lanvatia.utils.Utils;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CountriesGridViewAdapter extends BaseAdapter {

    private Context context;
    private List<CountryItem> items;
    private int columnWidth;
    private String prefix;
    private Utils utils;

    public CountriesGridViewAdapter(Context context, List<CountryItem> items, int columnWidth, String prefix) {
        this.context = context;
        this.items = items;
        this.prefix = prefix;
        this.utils = new Utils(context, prefix);
        // Subtracts 32 dp on tablets and 16 dp otherwise; the result is used for every tile, so
        // changing the margin changes both cell and image size.
        this.columnWidth = columnWidth - utils.convertDpToPixel(utils.isTablet() ? 32.0F : 16.0F);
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
        // Ids are positions, so they do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        final CountryItem country = getItem(position);
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_item_country, null);
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.cover);
            holder.countryTitle = convertView.findViewById(R.id.title);
            // Square image area plus 80 dp (tablet) or 60 dp below it for the title; this is
            // applied only on inflation, and recycled views keep it.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    columnWidth, columnWidth +
                    utils.convertDpToPixel(utils.isTablet() ? 80.0F : 60.0F));
            convertView.setLayoutParams(params);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // With the "_ua" prefix the name is drawn by Utils.setText in the regular font; every
        // other prefix uses setLogoText.
        if (!prefix.equals("_ua"))
            utils.setLogoText(holder.countryTitle, utils.getCountryName(country.getCountryCode()));
        else
            utils.setText(holder.countryTitle, Utils.Font.REGULAR, utils.getCountryName(country.getCountryCode()));

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the item at the captured position at click time, so the list must still
                // hold that index; both the event name and the store URL come from that item.
                utils.logFirebaseEvent("click_download_castles_" + items.get(position).getCountryCode(), null);
                String url = "https://play.google.com/store/apps/details?id=" + items.get(position).getPackageName();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                context.startActivity(i);
            }
        });

        // Loads the drawable named by country code plus "_castle_cover", cropped to a columnWidth
        // square; NetworkPolicy.OFFLINE and RGB_565 (2 bytes per pixel instead of 4) keep the load
        // local and small.
        try {
            Picasso.with(context)
                    .load(utils.getDrawableResId(country.getCountryCode() + "_castle_cover"))
                    .centerCrop()
                    .resize(columnWidth, columnWidth)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .config(Bitmap.Config.RGB_565)
                    .into(holder.imageView);
        } catch (OutOfMemoryError error) {
            // Failures, out-of-memory included, are only logged; the tile is still returned and
            // its image view keeps whatever it showed before.
            Log.e("FATAL", error.getMessage());
        } catch (Exception ex) {
            Log.e("FATAL", ex.getMessage());
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView imageView;
        TextView countryTitle;
    }

}
