package com.welderio.bus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Patterns;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small helpers shared by the screens, the parsers and the downloaders.
 */
public class AppUtils {

    // ===== Preferences =====

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    // ===== JSON: a null object, a missing key or a value of another kind gives the default =====

    public static String getString(JSONObject json, String key, String defValue) {
        if (json == null || json.isNull(key)) return defValue;
        return json.optString(key, defValue);
    }

    /**
     * Numbers given as text, such as "720", are read as numbers too.
     */
    public static int getInt(JSONObject json, String key, int defValue) {
        if (json == null) return defValue;
        return json.optInt(key, defValue);
    }

    public static long getLong(JSONObject json, String key, long defValue) {
        if (json == null) return defValue;
        return json.optLong(key, defValue);
    }

    public static JSONObject getObject(JSONObject json, String key, JSONObject defValue) {
        JSONObject value = json == null ? null : json.optJSONObject(key);
        return value != null ? value : defValue;
    }

    public static JSONArray getArray(JSONObject json, String key, JSONArray defValue) {
        JSONArray value = json == null ? null : json.optJSONArray(key);
        return value != null ? value : defValue;
    }

    // ===== Text =====

    /**
     * E.g. 512 gives "512B", 1536 gives "1.5KB", 3145728 gives "3.0MB". An unknown (negative)
     * size gives "".
     */
    public static String formatSize(long size) {
        if (size < 0) return "";
        if (size < 1024) return size + "B";
        if (size < 1024L * 1024) return String.format(Locale.US, "%.1fKB", size / 1024.0);
        if (size < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1fMB", size / (1024.0 * 1024));
        return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
    }

    /**
     * Seconds as "mm:ss", or "h:mm:ss" from an hour on. E.g. 75 gives "01:15", 3725 gives
     * "1:02:05".
     */
    public static String formatDuration(long seconds) {
        if (seconds < 0) seconds = 0;
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Bytes per second, e.g. 524288 gives "512Kb/s" and 1572864 gives "1.5Mb/s".
     */
    public static String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond < 1024L * 1024) return (bytesPerSecond / 1024) + "Kb/s";
        return String.format(Locale.US, "%.1fMb/s", bytesPerSecond / (1024.0 * 1024));
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // ===== URLs and file names =====

    /**
     * True when the whole text is a web address, with or without its scheme, e.g.
     * "vimeo.com/123".
     */
    public static boolean isUrl(String text) {
        return text != null && Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    /**
     * The first web address in the text, or "" when it holds none.
     */
    public static String extractUrl(String text) {
        if (text == null) return "";
        Matcher m = Patterns.WEB_URL.matcher(text);
        return m.find() ? m.group() : "";
    }

    /**
     * The extension the url's path names, lower-cased, without the query: e.g.
     * "http://a.com/v/Clip.MP4?x=1" gives "mp4", ".../img.jpg:large" gives "jpg". "" when the
     * path names none.
     */
    public static String getExtensionFromUrl(String url) {
        String name = getFileNameFromUrl(url);
        int dot = name.lastIndexOf('.');
        if (dot < 0) return "";
        Matcher m = Pattern.compile("^[A-Za-z0-9]+").matcher(name.substring(dot + 1));
        return m.find() ? m.group().toLowerCase(Locale.US) : "";
    }

    /**
     * The last segment of the url's path, decoded, e.g. "http://a.com/v/my%20clip.mp4?x=1" gives
     * "my clip.mp4". "" when the path is empty.
     */
    public static String getFileNameFromUrl(String url) {
        if (url == null) return "";
        String name = Uri.parse(url).getLastPathSegment();
        return name == null ? "" : name;
    }

    /**
     * Replaces the characters a file name may not hold (\ / : * ? " < > | and control characters)
     * with "_".
     */
    public static String sanitizeFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    // ===== Network and files =====

    /**
     * "WiFi" on Wi-Fi, the connection's type name (e.g. "MOBILE") on another network, "" without
     * one.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return "";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "WiFi";
        return info.getTypeName() != null ? info.getTypeName() : "";
    }

    /**
     * The size the server gives for the url in answer to a HEAD request; -1 when it gives none or
     * the request fails. Blocks, so call it off the main thread.
     */
    public static long getFileSize(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() / 100 != 2) return -1;
            String length = conn.getHeaderField("Content-Length");
            return length != null ? Long.parseLong(length.trim()) : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The length of the file, 0 when it does not exist.
     */
    public static long getFileSize(File file) {
        return file.exists() ? file.length() : 0;
    }

    public static boolean deleteFile(Context context, String path) {
        if (path == null) return false;
        File file = new File(path);
        return file.exists() && file.delete();
    }

    public static Bitmap loadBitmap(String path) {
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    /**
     * The text on the clipboard, "" when it holds none.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip()) return "";
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return "";
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }

    // ===== Other apps =====

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares a text through the chooser.
     */
    public static void share(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(context, Intent.createChooser(intent, null));
    }

    /**
     * Shares the file at path through the chooser, as any file of the type ("video", "audio").
     */
    public static void share(Context context, String title, String path, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type + "/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        start(context, Intent.createChooser(intent, title));
    }

    /**
     * Opens the file at path with the viewer for its MIME type: type and format joined, e.g.
     * "video" and "mp4" give video/mp4 and "audio" and "*" give audio/*. A format that is already
     * a MIME type, such as video/mp4, is used as it is.
     */
    public static void openFile(Context context, String type, String path, String format) {
        String mime;
        if (format == null) {
            mime = type + "/*";
        } else if (format.contains("/")) {
            mime = format;
        } else {
            mime = type + "/" + format;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), mime);
        start(context, intent);
    }

    /**
     * Opens the app's page in the market app.
     */
    public static void openMarket(Context context, String packageName) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
