/*
 * Expandable-list adapter that shows comments under a single localized header. Every group and
 * child lookup ignores the group index and reads the list stored under the string that
 * utils.getLocalizedString("comments_header") returns, while the group count is the map's size.
 * Child rows reuse the comment list layout but bind only rating, date and comment text, in italic
 * fonts.
 */
package com.lanvatia.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanvatia.R;
import com.lanvatia.entities.CommentItem;
import com.lanvatia.utils.Utils;

import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private final ArrayMap<String, List<CommentItem>> mItems;
    private Utils utils;

    public ExpandableListAdapter(Context context, ArrayMap<String, List<CommentItem>> items, String prefix) {
        this.context = context;
        mItems = items;
        this.utils = new Utils(context, prefix);
    }

    @Override
    public Object getChild(int parent, int child) {
        // Precondition: mItems must hold a list under the localized header key, otherwise get
        // returns null and this call throws; the parent index is ignored.
        return mItems.get(utils.getLocalizedString("comments_header")).get(child);
    }

    @Override
    public long getChildId(int parent, int child) {
        return child;
    }

    @Override
    public View getChildView(int parent, int child, boolean lastChild, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CommentItem item = (CommentItem) getChild(parent, child);

        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.comment_list_item, null);
            holder = new ViewHolder();
            holder.ratingBar = view.findViewById(R.id.ratingBar);
            holder.txtDate = view.findViewById(R.id.date);
            holder.txtComment = view.findViewById(R.id.comment);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Only these three fields are bound; the author name and translate button in the shared
        // layout are left as the layout defines them.
        holder.ratingBar.setRating(item.getRating());
        utils.setText(holder.txtDate, Utils.Font.REGULAR_ITALIC, item.getDate());
        utils.setText(holder.txtComment, Utils.Font.BOLD_ITALIC, item.getComment());

        return view;
    }

    @Override
    public int getChildrenCount(int parent) {
        // Uses the same key as getChild, so every group reports the same child count.
        return mItems.get(utils.getLocalizedString("comments_header")).size();
    }

    @Override
    public Object getGroup(int parent) {
        return utils.getLocalizedString("comments_header");
    }

    @Override
    public int getGroupCount() {
        // Counts map entries, so a map with two keys shows the same header and children twice.
        return mItems.size();
    }

    @Override
    public long getGroupId(int parent) {
        return parent;
    }

    @Override
    public View getGroupView(int parent, boolean expanded, View view, ViewGroup viewGroup) {
        // The header text is the localized key itself, not a value taken from mItems.
        String group = utils.getLocalizedString("comments_header");

        if (view == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = infalInflater.inflate(R.layout.list_group, null);
        }

        TextView lblListHeader = view
                .findViewById(R.id.lblListHeader);
        // Typeface and text are set on every call because group views are recycled without a
        // holder.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(group);

        return view;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are reported as unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int parent, int child) {
        // Child rows are display-only and cannot be selected.
        return false;
    }

    private class ViewHolder {
        RatingBar ratingBar;
        TextView txtDate;
        TextView txtComment;
    }

}
