/*
 * Holds one user comment with its rating, author and epoch-millisecond date. The date is formatted
 * only when it is read.
 */
package com.lanvatia.entities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommentItem {
    private float rating = 0;
    private String authorName;
    private Long date;
    private String comment;

    public CommentItem(float rating, Long date, String comment, String authorName) {
        this.rating = rating;
        this.date = date;
        this.comment = comment;
        this.authorName = authorName;
    }

    public String getDate() {
        // A new formatter is made per call and uses the default time zone, so 0 gives "01/01/1970"
        // under UTC. A null date fails on unboxing.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        return dateFormat.format(new Date(this.date));
    }

    public String getComment() {
        return comment;
    }

    public String getAuthorName() {
        return authorName;
    }

    public float getRating() {
        return rating;
    }
}
