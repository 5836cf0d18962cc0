/*
 * Binds a list of CastleItem rows to a RecyclerView in one of two modes, chosen by the layout
 * resource passed in: a grid of fixed-size cells, or list rows that also show a description.
 * Favourite state lives in one shared-preferences string under "viewed" that holds bracketed ids
 * such as "[12][40]". The adapter caches that string in viewedCastles: each new ViewHolder
 * re-reads it, onBindViewHolder uses it to pick the heart icon, and a heart tap rewrites both the
 * cache and the preference. Row taps go to an optional ItemClickListener, and images are loaded by
 * Picasso at the cell size.
 */
package com.lanvatia.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvatia.R;
import com.lanvatia.entities.CastleItem;
import com.lanvatia.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>
{
    /**
     * Backing list, read live by position on every bind and for the item count, so any change to
     * it needs a notify call before the RecyclerView sees it.
     */
    private final List<CastleItem> mData;
    private final int mResource;
    private final int mColumnWidth;
    private final int mColumnHeight;
    private final Context mContext;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Utils mUtils;
    private SharedPreferences mPrefs;
    /**
     * Concatenated "[id]" tokens of favourited castles; it stays null until the first ViewHolder
     * is created, which RecyclerView does before it binds any row.
     */
    private String viewedCastles;

    // data is passed into the constructor
    public RecyclerViewAdapter(Context context, int resourceId, List<CastleItem> data, int columnWidth) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.mResource = resourceId;
        mUtils = new Utils(context);
        mColumnWidth = columnWidth;
        // Grid cells are one third taller than wide, using integer division: width 300 gives
        // height 400, and width 301 gives 301 + 100 = 401. List rows keep the width as a nominal
        // height, which is used only when resizing images.
        mColumnHeight = (resourceId == R.layout.grid_item) ? columnWidth + columnWidth/3 : columnWidth;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(mResource, parent, false);
        // Grid cells get a fixed width and height, while list rows take the column width and grow
        // to fit their content.
        if (mResource == R.layout.grid_item) {
            view.setLayoutParams(new RelativeLayout.LayoutParams(mColumnWidth, mColumnHeight));
        } else {
            view.setLayoutParams(new RelativeLayout.LayoutParams(mColumnWidth, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        return new ViewHolder(view);
    }

    /**
     * Fills a recycled holder with the item at position. Layout params and the heart, premium and
     * text values are set on every call, so nothing from the castle the holder showed before is
     * left behind.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CastleItem castle = mData.get(position);

        if (mResource == R.layout.grid_item) {
            holder.itemView.setLayoutParams(new RelativeLayout.LayoutParams(mColumnWidth, mColumnHeight));
            holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(mColumnWidth, mColumnHeight));
        }

        // The brackets make the match exact, so "[5]" is not found inside "[15]".
        if (viewedCastles.contains("[" + castle.getId() + "]")) {
            holder.icoHeart.setBackground(mContext.getDrawable(R.drawable.heart_pink));
        } else {
            holder.icoHeart.setBackground(mContext.getDrawable(R.drawable.heart_empty));
        }

        mUtils.setText(holder.txtTitle, Utils.Font.REGULAR, castle.getName());
        mUtils.setText(holder.txtDist, Utils.Font.LIGHT, castle.getDistance());
        mUtils.setText(holder.txtRating, Utils.Font.LIGHT, String.valueOf(castle.getUsersLiked()));

        if (mResource == R.layout.list_item) {
            mUtils.setText(holder.descr, Utils.Font.LIGHT, castle.getDescription());
        }

        if (castle.isPremium()) {
            holder.icoPremium.setVisibility(View.VISIBLE);
        } else {
            holder.icoPremium.setVisibility(View.GONE);
        }

        holder.ratingBar.setRating(castle.getRating());
        try {
            // Ids starting with "-" skip the remote image and show the coming_soon drawable. Other
            // ids load getImagePath, cropped to the cell, with the castle's own ico_ drawable
            // shown until the image arrives. RGB_565 uses two bytes per pixel instead of four.
            if (!castle.getId().startsWith("-")) {

                Picasso.with(mContext)
                    .load(Uri.parse(castle.getImagePath()))
                    .centerCrop()
                    .resize(mColumnWidth, mColumnHeight)
                    .placeholder(mUtils.getDrawableResId("ico_" + castle.getUniqueId()))
                    .config(Bitmap.Config.RGB_565)
                    .into(holder.imageView);
            } else {
                Picasso.with(mContext)
                    .load(mUtils.getDrawableResId("coming_soon"))
                    .placeholder(mUtils.getDrawableResId("coming_soon"))
                    .config(Bitmap.Config.RGB_565)
                    .into(holder.imageView);
            }
        } catch (OutOfMemoryError|Exception e) {
            // Failures here, including running out of memory, are only logged, and the rest of the
            // bind has already run.
            Log.e("FATAL", e.getMessage());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtTitle;
        TextView txtDist;
        TextView txtRating;
        TextView descr;
        ImageView imageView;
        ImageView icoHeart;
        ImageView icoPremium;
        RatingBar ratingBar;

        ViewHolder(View itemView) {
            super(itemView);
            // Re-read each time a holder is created, so the shared cache picks up the stored
            // preference whenever new rows are inflated.
            viewedCastles = mPrefs.getString("viewed", "");

            txtTitle = itemView.findViewById(R.id.title);
            txtDist = itemView.findViewById(R.id.dist);
            txtRating = itemView.findViewById(R.id.ratingCalc);
            imageView = itemView.findViewById(R.id.icon);
            ratingBar = itemView.findViewById(R.id.ratingBar);

            itemView.setOnClickListener(this);
            // descr is looked up only for the list layout; in the grid it stays null, and
            // onBindViewHolder reads it only in list mode.
            if (mResource == R.layout.list_item) {
                descr = itemView.findViewById(R.id.descr);
            }

            icoHeart = itemView.findViewById(R.id.btnAddToFavourite);
            icoPremium = itemView.findViewById(R.id.iconPremium);

            icoHeart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's current position, not the one it had when
                    // bound. It is unknown between a data refresh and the next layout, and the tap
                    // is then ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    String castleId = mData.get(getAdapterPosition()).getId();

                    // Toggles membership: with "[3][7]" and id 7 the string becomes "[3]", and
                    // with id 9 it becomes "[3][7][9]". apply writes to disk in the background,
                    // while later reads see the new value at once.
                    if (viewedCastles.contains("[" + castleId + "]")) {
                        icoHeart.setBackground(mContext.getDrawable(R.drawable.heart_empty));
                        viewedCastles = viewedCastles.replace("[" + castleId + "]", "");
                        mPrefs.edit().putString("viewed", viewedCastles).apply();
                        mUtils.logFirebaseEvent("click_remove_castle_favourite", null);
                    } else {
                        icoHeart.setBackground(mContext.getDrawable(R.drawable.heart_pink));
                        viewedCastles += "[" + castleId + "]";
                        mPrefs.edit().putString("viewed", viewedCastles).apply();
                        mUtils.logFirebaseEvent("click_add_castle_favourite", null);
                    }

                    // Rebinds every visible row so each one draws its heart from the updated
                    // viewedCastles.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onClick(View view) {
            // The tap is logged only when a listener is registered, and ignored while the row's
            // position is unknown after a data refresh.
            if (mClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                mClickListener.onItemClick(view, getAdapterPosition());

                mUtils.logFirebaseEvent("click_castle_on_list", null);
            }
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // implemented to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
