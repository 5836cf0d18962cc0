/*
 * Gathers build-flavor checks, resource lookups, fonts and device queries for one Context, plus a
 * few network helpers. The prefix, read from the "prefix" preference or built from the device
 * country, drives which localized string resources are used. getCountry combines the flavor with
 * the "country" preference and feeds the Firebase paths used by the notification sync.
 * getTranslatedMap and getAvailablePrefix adapt content to the prefix when a translation or
 * database column for it is missing.
 */
package com.lanvatia.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lanvatia.BuildConfig;
import com.lanvatia.dialogs.AdCastlesDialog;
import com.lanvatia.entities.CountryItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Build checks, localized texts, fonts and small device helpers. The prefix ("_hu", "_en", ...)
 * selects the language of the texts and of the database columns.
 */
public class Utils {
    /**
     * REGULAR has no case of its own in setText and falls to the default sans-serif normal
     * typeface.
     */
    public enum Font {LIGHT, REGULAR, BOLD, REGULAR_ITALIC, BOLD_ITALIC}

    // The package of the app that holds the castles of all countries
    private static final String ALL_COUNTRIES_PACKAGE = "com.lanvatia.app.castles.free";

    private Context context;
    private String prefix;
    private SharedPreferences prefs;

    public Utils(Context context) {
        // Without a stored "prefix" preference, the prefix becomes an underscore plus the device
        // country, for example "_hu" on a device set to Hungary.
        this(context, PreferenceManager.getDefaultSharedPreferences(context)
                .getString("prefix", "_" + getCountry(context)));
    }

    public Utils(Context context, String prefix) {
        this.context = context;
        this.prefix = prefix;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // The country of the device, lower case, e.g. "hu"
    public static String getCountry(Context context) {
        // Uses the configuration's locale country, so the value depends on the region setting
        // rather than on the chosen language. It may be empty when the locale has no country.
        return context.getResources().getConfiguration().locale.getCountry().toLowerCase();
    }

    // The castle country of this build; the builds with all countries take the chosen one
    public String getCountry() {
        // All-countries builds have no fixed country, so the stored "country" preference is used.
        // The result is "" until a country has been chosen.
        if (isAllCountries() || isGbAll()) {
            return prefs.getString("country", "");
        }
        // A flavor such as "freeHu" loses its leading free or pro and is lower-cased, giving "hu".
        return BuildConfig.FLAVOR.replaceFirst("^(free|pro)", "").toLowerCase();
    }

    public String getLang() {
        // Removes every underscore: "_hu" becomes "hu".
        return prefix.replace("_", "");
    }

    // Text in the language of the prefix where the resources have it, else English
    public String getLocalizedString(String key) {
        // getIdentifier returns 0 when no resource exists. With prefix "_de", "country_at" tries
        // "country_at_de", then "country_at", and finally returns the key text itself.
        int id = getResId(key + prefix, "string");
        if (id == 0) {
            id = getResId(key, "string");
        }
        return id == 0 ? key : context.getString(id);
    }

    public String getString(String key) {
        // There is no fallback here, so the key must name an existing string resource.
        return context.getString(getResId(key, "string"));
    }

    public int getDrawableResId(String name) {
        return getResId(name, "drawable");
    }

    private int getResId(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public String getDefaultLanguageOfSpecialContent() {
        return getString("default_special_content_language");
    }

    public String getCountryName(String code) {
        return getLocalizedString("country_" + code);
    }

    public void setText(TextView textView, Font font, String text) {
        Typeface typeface;
        switch (font) {
            case LIGHT:
                typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
                break;
            case BOLD:
                typeface = Typeface.create("sans-serif", Typeface.BOLD);
                break;
            case REGULAR_ITALIC:
                typeface = Typeface.create("sans-serif", Typeface.ITALIC);
                break;
            case BOLD_ITALIC:
                typeface = Typeface.create("sans-serif", Typeface.BOLD_ITALIC);
                break;
            default:
                typeface = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        textView.setTypeface(typeface);
        textView.setText(text);
    }

    public void setLogoText(TextView textView, String text) {
        textView.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
        textView.setText(text);
    }

    // Title and up arrow of the activity's action bar
    public void setActionBar(String title) {
        // Only an Activity has an action bar, so other contexts are silently ignored.
        if (context instanceof Activity) {
            ActionBar actionBar = ((Activity) context).getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    public void logFirebaseEvent(String name, Bundle bundle) {
        FirebaseAnalytics.getInstance(context).logEvent(name, bundle);
    }

    public boolean isPoland() {
        // The country checks match substrings of the flavor name, so a flavor can satisfy several
        // checks at once.
        return BuildConfig.FLAVOR.contains("Pl");
    }

    public boolean isUkraine() {
        return BuildConfig.FLAVOR.contains("Ua");
    }

    public boolean isCzechRepublic() {
        return BuildConfig.FLAVOR.contains("Cz");
    }

    public boolean isGermany() {
        return BuildConfig.FLAVOR.contains("De");
    }

    public boolean isSlovakia() {
        return BuildConfig.FLAVOR.contains("Sk");
    }

    public boolean isHungary() {
        return BuildConfig.FLAVOR.contains("Hu");
    }

    public boolean isGB() {
        // A flavor containing "GbAll" also contains "Gb", so it is excluded to keep isGB for the
        // single-country build.
        return BuildConfig.FLAVOR.contains("Gb") && !isGbAll();
    }

    public boolean isGbAll() {
        return BuildConfig.FLAVOR.contains("GbAll");
    }

    public boolean isAllCountries() {
        // The same exclusion applies in reverse: a "GbAll" flavor contains "All" but does not
        // count as the all-countries build.
        return BuildConfig.FLAVOR.contains("All") && !isGbAll();
    }

    public boolean isAllAndWithPremium() {
        return isAllCountries() && BuildConfig.FLAVOR.contains("Premium");
    }

    public boolean isFreeVersion() {
        return BuildConfig.FREE_VERSION;
    }

    public boolean isDebugMode() {
        return BuildConfig.DEBUG;
    }

    // A free single-country build has a paid counterpart
    public boolean existsProVersion() {
        // True only for free builds that are neither all-countries nor GbAll.
        return isFreeVersion() && !isAllCountries() && !isGbAll();
    }

    public boolean arePremiumCastlesEnabledForCurrentCountry() {
        // Only the country "hu" qualifies. In all-countries builds this follows the chosen country
        // preference.
        return getCountry().equals("hu");
    }

    // Set only after the billing service confirmed a purchase or subscription
    public boolean isPremium() {
        return prefs.getBoolean("premium", false);
    }

    public boolean isInstalledAppAllCountries() {
        return isAppInstalled(ALL_COUNTRIES_PACKAGE);
    }

    public boolean isAppInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so reaching
            // the next line means it is installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public String getAmazonImageUrl(String country, String id) {
        return "https://images.example/" + country + "/" + id + ".png";
    }

    public List<CountryItem> getListAllCastlesApplications() {
        List<CountryItem> list = new ArrayList<>();
        for (String code : new String[]{"pl", "cz", "de", "sk", "gb"}) {
            // The first five countries get a package name built from the code. "pl" gives
            // "com.lanvatia.castles.pl", with the display name localized through getCountryName.
            list.add(new CountryItem(code, "com.lanvatia.castles." + code, getCountryName(code)));
        }
        for (String code : new String[]{"ua", "at"}) {
            // "ua" and "at" use the other CountryItem constructor, which takes no package name and
            // is passed false.
            list.add(new CountryItem(code, getCountryName(code), false));
        }
        return list;
    }

    public void showWocPopup(Activity activity, int number) {
        // A finishing activity is skipped so that no dialog window is attached to a screen that is
        // going away.
        if (!activity.isFinishing()) {
            new AdCastlesDialog(activity, "click_download_woc_" + number).show();
        }
    }

    public boolean isTablet() {
        // 600 dp on the smallest screen side is the threshold here, so a device counts the same
        // way in both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public int convertDpToPixel(float dp) {
        // Multiplies by the display density and rounds. At density 1.5, 15 dp gives 22.5, which
        // rounds to 23 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int getDisplayWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    // Available memory in MB
    public long getAvailableMemory() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        // Integer division truncates, so 1,600,000,000 available bytes gives 1525 MB.
        return memoryInfo.availMem / (1024 * 1024);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The same text is used as both the clip label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    // Fades from one alpha to another and keeps the last one
    public Animation getAlphaAnimation(float from, float to, int duration, int startOffset) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(duration);
        animation.setStartOffset(startOffset);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * The column suffix for the names: the prefix when info_data has "name" + prefix, else "_en"
     * when present, else the suffix of the first name column.
     */
    public String getAvailablePrefix(SQLiteDatabase db, String prefix) {
        List<String> suffixes = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(info_data)", null);
        while (c.moveToNext()) {
            String column = c.getString(c.getColumnIndex("name"));
            if (column.startsWith("name_")) {
                // Only the part after "name" is kept, so column "name_hu" adds "_hu". Plain "name"
                // is ignored by the startsWith check.
                suffixes.add(column.substring("name".length()));
            }
        }
        c.close();
        if (suffixes.contains(prefix) || suffixes.isEmpty()) {
            return prefix;
        }
        // With columns name_hu and name_en and prefix "_de", this gives "_en". With only name_hu,
        // it gives "_hu".
        return suffixes.contains("_en") ? "_en" : suffixes.get(0);
    }

    /**
     * Same keys back with the values translated. On any failure the values stay as they were.
     * The requests run on a background thread; the caller waits for them.
     */
    public Map<String, String> getTranslatedMap(String from, String to, Map<String, String> map) {
        Map<String, String> translated = new HashMap<>();
        // Network I/O is not allowed on the Android main thread, so the requests run on a new
        // thread. The caller then blocks on join until every request has finished or one has
        // failed.
        Thread thread = new Thread(() -> {
            try {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    URL url = new URL(String.format("https://translation.example/translate?from=%s&to=%s&q=%s",
                            URLEncoder.encode(from, "UTF-8"), URLEncoder.encode(to, "UTF-8"),
                            URLEncoder.encode(entry.getValue(), "UTF-8")));
                    HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
                    httpCon.setRequestMethod("GET");
                    httpCon.setReadTimeout(2000);
                    httpCon.setConnectTimeout(3000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpCon.getInputStream(), "UTF-8"));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    reader.close();
                    // The response body must be a JSON object with a "text" field. Entries are
                    // translated one request at a time, in the map's iteration order.
                    translated.put(entry.getKey(), new JSONObject(stringBuilder.toString()).getString("text"));
                }
            } catch (Exception e) {
                // One failed entry clears every earlier result, so the size check below falls back
                // to the whole original map.
                translated.clear();
            }
        });
        thread.start();
        try {
            // join also makes the worker's writes to translated visible to this thread before the
            // size check.
            thread.join();
        } catch (InterruptedException e) {
            return map;
        }
        // An empty input map gives sizes 0 and 0, so the new empty map is returned.
        return translated.size() == map.size() ? translated : map;
    }

    // Copies this country's notification settings into the notification_* preferences
    public void updateNotificationConfig() {
        FirebaseDatabase.getInstance().getReference().child("notifications").child(getCountry())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot data) {
                        // An absent node or a non-object value leaves every preference as it was.
                        if (!(data.getValue() instanceof Map)) {
                            return;
                        }
                        Map<String, Object> config = (Map<String, Object>) data.getValue();
                        SharedPreferences.Editor editor = prefs.edit();
                        for (Map.Entry<String, Object> entry : config.entrySet()) {
                            // Each child key is stored as "notification_" plus the key. Keys
                            // missing from the node are neither removed nor reset.
                            String key = "notification_" + entry.getKey();
                            Object value = entry.getValue();
                            if (value instanceof Boolean) {
                                editor.putBoolean(key, (Boolean) value);
                            } else if (value instanceof Number) {
                                // Every number is stored as a long, so a fractional value such as
                                // 1.5 is kept as 1.
                                editor.putLong(key, ((Number) value).longValue());
                            } else if (value != null) {
                                // Any other non-null value is stored through toString, and null
                                // values are skipped.
                                editor.putString(key, value.toString());
                            }
                        }
                        editor.apply();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
    }
}
