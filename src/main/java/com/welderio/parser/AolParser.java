/*
 * Turns a video-channel page URL into the app's JSON result for that video. isSupportedUrl checks
 * the URL shape. parse runs three steps off the main thread: it pulls the 24-character id from the
 * URL, fetches the page itself only to read its og:image thumbnail, fills the details API address
 * with the id, fetches that JSON and hands it to buildResult. The thumbnail travels from the first
 * step to buildResult through an instance field, so the steps must run in that order on one
 * instance. The subscriber gets the result string, or null when the API fetch returned null, on
 * the Android main thread.
 */
package com.welderio.parser;

import android.util.Log;

import com.welderio.callback.SiteParser;
import com.welderio.download.ChunkDownloader;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

public class AolParser implements SiteParser {

    /**
     * Format string with one %s slot, which parse fills with the video id from extractVideoId.
     */
    private final String apiUrl = "https://feedapi.b2c.on.aol.com/v1.0/app/videos/aolon/%s/details";
    /**
     * Written by the first map in parse and read later by buildResult. It is an empty string when
     * the page has no matching og:image tag.
     */
    private String thumbnail = "";

    public static final HashSet<String> videoExtensions = new HashSet<String>() {{
        add("mp4");
        add("mpeg");
        add("avi");
        add("flv");
        add("3gp");
        add("webm");
        add("video/mp4");
    }};

    /**
     * buildResult compares each rendition's format string against this set exactly. A match marks
     * the item as audio, and every other format is marked as video.
     */
    public static final HashSet<String> audioExtensions = new HashSet<String>() {{
        add("ogg");
        add("mp3");
        add("m4a");
        add("wma");
        add("audio/mp4");
        add("wma");
    }};

    /**
     * The URL is trimmed and lowercased before matching, so scheme, host and id match in any case.
     * The path must end right after the 24-character id, with at most one trailing slash. Any
     * exception, such as one from a null url, is printed and yields false.
     */
    public static boolean isSupportedUrl(String url) {
        try {
            String pattern = "^((aol-video)|(https?))://(www|m)\\.aol\\.com/video/channel/[^/]+/[0-9a-zA-Z]{24}/?$";

            // Create a Pattern object
            Pattern r = Pattern.compile(pattern);

            // Now create matcher object.
            Matcher m = r.matcher(url.trim().toLowerCase());
            if (m.find()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same pattern as isSupportedUrl, with the id captured as group 5; groups 1 to 4 are
     * the scheme alternatives and the www or m label. The URL is only trimmed here, not
     * lowercased, so the returned id keeps its case. It returns null when there is no match.
     */
    private static String extractVideoId(String url) {
        try {
            String pattern = "^((aol-video)|(https?))://(www|m)\\.aol\\.com/video/channel/[^/]+/([0-9a-zA-Z]{24})/?$";

            // Create a Pattern object
            Pattern r = Pattern.compile(pattern);

            // Now create matcher object.
            Matcher m = r.matcher(url.trim());
            if (m.find() && m.groupCount() >= 5) {
                return m.group(5);
            }
        } catch (Exception e) {
            // Nothing to do
        }
        return null;
    }

    /**
     * Returns the content value of the first og:image meta tag written with exactly this attribute
     * order and quoting, allowing one optional whitespace before the closing />. It returns an
     * empty string when nothing matches.
     */
    private static String extractThumbnail(String html) {
        try {
            String pattern = "<meta property=\"og:image\" content=\"([^\"]+)\"\\s?/>";

            // Create a Pattern object
            Pattern r = Pattern.compile(pattern, Pattern.MULTILINE);
            Matcher m = r.matcher(html);
            if (m.find() && m.groupCount() >= 1) {
                return m.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the first WIDTHxHEIGHT token between underscores in a rendition URL. For example, a
     * URL containing _640x360_ gives 640x360. It returns an empty string when there is none.
     */
    private static String extractSize(String url) {
        try {
            String pattern = "_([0-9]+x[0-9]+)_";

            // Create a Pattern object
            Pattern r = Pattern.compile(pattern);

            // Now create matcher object.
            Matcher m = r.matcher(url);
            if (m.find() && m.groupCount() >= 1) {
                return m.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * When the response statusCode is not 200, the string {} is returned with no code key. A
     * JSONException, such as a missing duration, title or renditions key, stops the build and
     * returns only the keys already put. That can be code and message without info, because info
     * is attached last.
     */
    private String buildResult(String json) {
        JSONObject result = new JSONObject();
        try {
            JSONObject mainObject = new JSONObject(json);
            JSONObject response = mainObject.getJSONObject("response");
            int statusCode = response.getInt("statusCode");
            if (statusCode == 200) {
                JSONObject data = response.getJSONObject("data");
                if (data != null) {
                    result.put("code", 0);
                    result.put("message", "");
                    JSONObject info = new JSONObject();
                    info.put("host", "AOL");
                    info.put("duration", data.getLong("duration"));
                    info.put("title", data.getString("title"));
                    info.put("thumbnail", thumbnail);
                    JSONArray renditions = data.getJSONArray("renditions");
                    JSONArray items = new JSONArray();
                    for (int i = 0; i < renditions.length(); i++) {
                        JSONObject rendition = renditions.getJSONObject(i);
                        String format = rendition.getString("format");
                        if (format.equals("m3u8")) { // no need m3u8 format
                            continue;
                        }
                        String url = rendition.getString("url");
                        String size = extractSize(url);
                        // If extractSize found nothing, splitting the empty string gives one
                        // element, so width and height fall back to 0. For 640x360 the parts are
                        // 640 and 360, and they are stored as strings.
                        String[] parts = size.split("x");
                        JSONObject item = new JSONObject();
                        item.put("url", url);
                        item.put("format", format);
                        if (audioExtensions.contains(format)) {
                            item.put("type", "audio");
                        } else {
                            item.put("type", "video");
                        }
                        if (parts.length >= 2) {
                            item.put("width", parts[0]);
                            item.put("height", parts[1]);
                        } else {
                            item.put("width", 0);
                            item.put("height", 0);
                        }
                        // Written empty so that each item still carries the audio_url key that
                        // ParserManager.parseItems reads.
                        item.put("audio_url", "");
                        items.put(item);
                    }
                    info.put("data", items);
                    result.put("info", info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    @Override
    public void parse(final String url, rx.Subscriber<String> subscriber) {
        // Every map runs on the IO scheduler because the first two fetch over the network. Only
        // delivery to the subscriber is moved to the main thread.
        Observable.just(url)
            .map(s -> {
                 String videoId = extractVideoId(s);
                 // The page is fetched only for its thumbnail, which must be stored in the field
                 // before buildResult runs in the third map.
                 String html = ChunkDownloader.getInstance().fetchText(s, null);
                 thumbnail = extractThumbnail(html);
                 Log.e("parser", "Thumbnail: " + thumbnail);
                 return String.format(apiUrl, videoId);
            }).map(s -> {
                 return ChunkDownloader.getInstance().fetchText(s, null);
            })
            .map(s -> {
                // A null API response is passed on to the subscriber as null instead of a result
                // string.
                String result = null;
                if (s != null) {
                    result = buildResult(s);
                }
                return result;
            })
            .subscribeOn(rx.schedulers.Schedulers.io())
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(subscriber);
    }
}
