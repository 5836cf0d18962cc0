/*
 * Binds CommentItem rows that show rating, date, author and comment text, and lets each row be
 * translated in place into the language returned by utils.getLang. Rows are recycled through a
 * ViewHolder that also keeps the layout's original comment colours and translate-button look, so
 * getView can undo what an earlier translation changed. A row tap opens a CommentDialog. The
 * translate button checks the network first, then checks a trial counter kept in default
 * SharedPreferences under "count_trial_translate". It then translates, recolours the text, may
 * increment the counter and disables itself.
 */
package com.lanvatia.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanvatia.R;
import com.lanvatia.dialogs.CommentDialog;
import com.lanvatia.dialogs.DownloadProDialog;
import com.lanvatia.dialogs.NoInternetDialog;
import com.lanvatia.entities.CommentItem;
import com.lanvatia.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentsListViewAdapter extends ArrayAdapter<CommentItem> {
    /**
     * Used for inflating, for preferences and for the Activity casts the dialogs need, so it must
     * be an Activity by the time rows are tapped.
     */
    private Context context;
    private Utils utils;

    public CommentsListViewAdapter(Context context,
                                   int textViewResourceId, List<CommentItem> commentItemList) {
        super(context, textViewResourceId, commentItemList);
        this.context = context;
        this.utils = new Utils(context);
    }

    /**
     * Per-row cache stored as the view's tag; the last three fields hold the freshly inflated look
     * so a recycled row can be restored.
     */
    private class ViewHolder {
        RatingBar ratingBar;
        TextView userName;
        TextView txtDate;
        TextView txtComment;
        Button translateBtn;
        ColorStateList commentColors;
        ColorStateList translateColors;
        Drawable translateBackground;
    }

    /**
     * Rebinds every text and resets the translate state on each call, because convertView may come
     * from a row that was translated earlier.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        final CommentItem rowItem = getItem(position);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.comment_list_item, null);
            holder = new ViewHolder();
            holder.ratingBar = convertView.findViewById(R.id.ratingBar);
            holder.userName = convertView.findViewById(R.id.userName);
            holder.txtDate = convertView.findViewById(R.id.date);
            holder.txtComment = convertView.findViewById(R.id.comment);
            holder.translateBtn = convertView.findViewById(R.id.translateBtn);
            // Captured once per inflated view, before any translation can change them; the reset
            // steps below depend on these originals.
            holder.commentColors = holder.txtComment.getTextColors();
            holder.translateColors = holder.translateBtn.getTextColors();
            holder.translateBackground = holder.translateBtn.getBackground();
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        holder.ratingBar.setRating(rowItem.getRating());
        utils.setText(holder.txtDate, Utils.Font.LIGHT, rowItem.getDate());
        utils.setText(holder.txtComment, Utils.Font.LIGHT, rowItem.getComment());
        utils.setText(holder.userName, Utils.Font.REGULAR, rowItem.getAuthorName());
        utils.setText(holder.translateBtn, Utils.Font.REGULAR, utils.getLocalizedString("translate"));
        // A reused row may have shown a translated comment: its colours and button start afresh.
        holder.txtComment.setTextColor(holder.commentColors);
        holder.translateBtn.setBackground(holder.translateBackground);
        holder.translateBtn.setTextColor(holder.translateColors);
        holder.translateBtn.setAlpha(1f);
        holder.translateBtn.setEnabled(true);
        holder.translateBtn.setClickable(true);


        // Set on every bind so that a reused row whose tap showed a translated comment goes back
        // to the original text.
        convertView.setOnClickListener(v -> new CommentDialog((Activity) context, rowItem.getComment()).show());

        final String lang = utils.getLang();
        // Effectively-final copies for the lambdas; the listener acts on this holder's views at
        // the time of the click.
        final ViewHolder finalHolder = holder;
        final View finalView = convertView;
        finalHolder.translateBtn.setOnClickListener(v -> {
            if (utils.isNetworkAvailable()) {
                // Number of trial translations used so far; a missing key reads as 0.
                int countTrialTranslate = prefs.getInt("count_trial_translate", 0);
                // The upgrade dialog appears only when all five conditions hold; with counts 0, 1
                // and 2 the translation goes ahead, and from 3 on such a user gets
                // DownloadProDialog instead.
                if (!utils.isPremium() && utils.isFreeVersion() && utils.existsProVersion() && !utils.isAllAndWithPremium() && countTrialTranslate > 2)
                    new DownloadProDialog((Activity) context).show();
                else {
                    utils.logFirebaseEvent("translate_comment", null);
                    Map<String, String> toTranslate = new HashMap<>();
                    toTranslate.put("comment", rowItem.getComment());
                    Map<String, String> translatedMap = utils.getTranslatedMap("", lang, toTranslate);
                    // A result that still contains the original counts as no translation, so text,
                    // colour and counter stay as they are, though the button is still disabled
                    // below.
                    if (!translatedMap.get("comment").contains(rowItem.getComment())) {
                        utils.setText(finalHolder.txtComment, Utils.Font.LIGHT, translatedMap.get("comment"));
                        finalHolder.txtComment.setTextColor(context.getResources().getColor(R.color.greenTheme));
                        // Only users for whom isAllAndWithPremium is false use up trial
                        // translations.
                        if (!utils.isAllAndWithPremium()) {
                            countTrialTranslate++;
                            prefs.edit().putInt("count_trial_translate", countTrialTranslate).apply();
                        }
                    }
                    // Runs whether or not the text changed: the button is dimmed to 30% opacity
                    // and disabled until the row is rebound, and tapping the row now shows the
                    // translated text.
                    finalHolder.translateBtn.setBackgroundResource(R.drawable.blue_frame);
                    finalHolder.translateBtn.setTextColor(context.getResources().getColor(R.color.white));
                    finalHolder.translateBtn.setAlpha(0.3f);
                    finalHolder.translateBtn.setEnabled(false);
                    finalHolder.translateBtn.setClickable(false);
                    finalView.setOnClickListener(v1 -> new CommentDialog((Activity) context, translatedMap.get("comment")).show());
                }
            } else new NoInternetDialog((Activity) context).show();
        });

        return convertView;
    }

}
