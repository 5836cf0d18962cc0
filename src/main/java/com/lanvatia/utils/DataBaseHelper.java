/*
 * Gives access to a prebuilt SQLite database that ships as an asset. On first use the asset is
 * streamed into the app's database path, and the database is then opened through a
 * SQLiteOpenHelper.
 */
package com.lanvatia.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the castle database shipped in the assets under the same name, copying it to the app's
 * database folder on first use.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    private Context context;
    private String name;

    public DataBaseHelper(Context context, String name) {
        // Version 1 with no cursor factory. onCreate and onUpgrade are empty, so the schema is
        // exactly what the copied asset file contains.
        super(context, name, null, 1);
        this.context = context;
        this.name = name;
    }

    // True when the database is in place and opens
    public boolean copyAndOpenDatabase(DataBaseHelper helper) {
        File dbFile = context.getDatabasePath(name);
        try {
            if (!dbFile.exists()) {
                // The databases folder may not exist before any database has been created, so the
                // parent directory is made first.
                dbFile.getParentFile().mkdirs();
                InputStream in = context.getAssets().open(name);
                OutputStream out = new FileOutputStream(dbFile);
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                out.close();
                in.close();
            }
            // Opening through the helper checks that the copied file is a readable database, not
            // just that the bytes landed.
            helper.getReadableDatabase();
            return true;
        } catch (Exception e) {
            Log.e("DATABASE", String.valueOf(e.getMessage()));
            // Deleting the file after any failure, including a failed open of an existing file,
            // makes the next call copy the asset again instead of reusing a broken or partial
            // copy.
            dbFile.delete();
            return false;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
