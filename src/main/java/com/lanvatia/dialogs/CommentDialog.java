/*
 * Small dialog without a title that shows one comment string, supplied by the caller, in
 * commentText using the light font.
 */
package com.lanvatia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.TextView;

import com.lanvatia.R;
import com.lanvatia.utils.Utils;

public class CommentDialog extends Dialog {
    private Activity activity;
    private final String comment;
    private TextView commentText;
    private Utils utils;
    private SharedPreferences prefs;
    private String prefix;

    public CommentDialog(Activity activity, String comment) {
        super(activity);
        this.activity = activity;
        this.comment = comment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.comment_dialog);

        // The prefix falls back to "_" plus the device country until a value is saved under
        // "prefix", and Utils is built from it before any text is set.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefix = prefs.getString("prefix", "_" + Utils.getCountry(activity));
        utils = new Utils(activity, prefix);

        commentText = findViewById(R.id.commentText);
        utils.setText(commentText, Utils.Font.LIGHT, comment);
    }
}
