/*
 * List adapter that shows each LanguageItem as a flag icon plus its name, inflating the row layout
 * id passed to the constructor and recycling rows through a ViewHolder.
 */
package com.lanvatia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvatia.R;
import com.lanvatia.entities.LanguageItem;
import com.lanvatia.utils.Utils;

import java.util.List;

public class LanguagesListViewAdapter extends ArrayAdapter<LanguageItem> {
    private Context context;
    private int resourceId;
    private Utils utils;

    public LanguagesListViewAdapter(Context context,
                                    int textViewResourceId, List<LanguageItem> languageItemList) {
        super(context, textViewResourceId, languageItemList);
        this.context = context;
        utils = new Utils(context);
        // The same id given to ArrayAdapter is kept for inflating rows; that layout must contain
        // langFlag and langName views.
        resourceId = textViewResourceId;
    }

    private class ViewHolder {
        ImageView flag;
        TextView title;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        final LanguageItem rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = mInflater.inflate(resourceId, null);
            holder = new ViewHolder();
            holder.flag = convertView.findViewById(R.id.langFlag);
            holder.title = convertView.findViewById(R.id.langName);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        // The flag is the drawable named "flag" followed by the item's prefix, so each prefix
        // needs a matching resource.
        holder.flag.setImageResource(utils.getDrawableResId("flag" + rowItem.getPrefix()));
        utils.setText(holder.title, Utils.Font.LIGHT, rowItem.getLanguageName());
        return convertView;
    }
}
