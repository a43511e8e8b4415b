/*
 * Turns a video page or embed URL into the app's JSON result by running the embed page's own
 * player configuration script. parse rewrites a non-embed URL into the embed form, using the id
 * before the first underscore, and fetches that page. It then cuts out the config variable
 * assignment and wraps it so a Duktape engine returns it as a JSON string. parseMetadata converts
 * that string into one item per quality. A null or empty page, a missing config or a failed
 * evaluation yields null for the subscriber, which receives it on the Android main thread.
 */
package com.welderio.parser;

import android.text.TextUtils;
import android.util.Log;

import com.welderio.callback.SiteParser;
import com.welderio.download.ChunkDownloader;
import com.squareup.duktape.Duktape;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

public class DailyMotionParser implements SiteParser {

    /**
     * Only these exact lowercase prefixes are accepted: the https embed form, or the video form
     * over http or https.
     */
    public static boolean isSupportedUrl(String url) {
        return url.startsWith("https://www.dailymotion.com/embed/video/") ||
                url.startsWith("http://www.dailymotion.com/video/") ||
                url.startsWith("https://www.dailymotion.com/video/");
    }

    /**
     * Group 2 is everything after /video/ up to the first underscore, taken from the lowercased
     * URL. For a path ending /video/x7abc_some-title it is x7abc. An embed-form URL does not match
     * and gives an empty string.
     */
    private static String extractVideoId(String url) {
        try {
            String pattern = "^http(s)?://www\\.dailymotion\\.com/video/([^_]+)";

            // Create a Pattern object
            Pattern r = Pattern.compile(pattern);

            // Now create matcher object.
            Matcher m = r.matcher(url.trim().toLowerCase());
            if (m.find() && m.groupCount() > 1) {
                return m.group(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Line breaks are removed first because the dot in the pattern does not match them. The
     * pattern matches from var config through the equals sign, then consumes characters only while
     * window.playerV5 does not begin at the next position. The match therefore runs to just before
     * that text, or to the end of the page. The whole match, including the declaration, is
     * returned, and an empty string is returned when there is none.
     */
    private static String extractConfig(String html) {
        html = html.replaceAll("\r", "");
        html = html.replaceAll("\n", "");
        try {
            String pattern = "var config[^=]*=((?!window\\.playerV5).)+";

            // Create a Pattern object
            Pattern r = Pattern.compile(pattern);

            // Now create matcher object.
            Matcher m = r.matcher(html);
            if (m.find()) {
                return m.group();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // Wraps the page's config script so that evaluating it yields the config as JSON
    private static String buildScript(String config) {
        String js = null;
        try {
            // Running the cut text inside a function declares config locally, and the return hands
            // it back as a JSON string. The added semicolon keeps the return apart from the last
            // statement of the cut text.
            js = "(function(){ " + config + " ; return JSON.stringify(config); })();";
            return js;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return js;
    }

    /**
     * A new engine is created for each call and closed in the finally block even when evaluation
     * throws. Any evaluation error is printed, and null is returned.
     */
    private static String evaluateScript(String js) {
        String result = null;
        Duktape duktape = Duktape.create();
        try {
            result = duktape.evaluate(js);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            duktape.close();
        }
        return result;
    }

    /**
     * Expects the evaluated config to hold metadata.qualities, an object whose keys are quality
     * labels mapping to arrays of sources. Each key except auto yields exactly one item: the first
     * source whose type contains mp4, or else the first source in the array. Either way the item
     * is labelled as mp4 video. The key becomes the height, so key 720 gives height 720 with width
     * 0.
     */
    private String parseMetadata(String script) {
        JSONObject result = new JSONObject();
        try {
            JSONObject jsonObject = new JSONObject(script);
            JSONObject metadata = jsonObject.getJSONObject("metadata");
            JSONObject qualities = metadata.getJSONObject("qualities");
            if (metadata != null && qualities != null) {
                result.put("code", 0);
                result.put("message", "");
                JSONObject info = new JSONObject();
                info.put("host", "DailyMotion");
                info.put("duration", metadata.getString("duration"));
                info.put("title", metadata.getString("title"));
                info.put("thumbnail", metadata.getString("poster_url"));
                JSONArray items = new JSONArray();
                Iterator<String> iter = qualities.keys();
                while(iter.hasNext()) {
                    String key = iter.next();
                    if (key.equals("auto")) {
                        continue;
                    }
                    boolean selected = false;
                    JSONArray sourceArray = qualities.getJSONArray(key);
                    for (int i = 0; i < sourceArray.length(); i++) {
                        JSONObject item = sourceArray.getJSONObject(i);
                        String type = item.getString("type");
                        if (type != null && type.indexOf("mp4") != -1) {
                            selected = true;
                            JSONObject d = new JSONObject();
                            d.put("url", item.getString("url"));
                            d.put("format", "mp4");
                            d.put("type", "video");
                            d.put("width", 0);
                            d.put("height", key);
                            d.put("audio_url", "");
                            items.put(d);
                            break;
                        }
                    }
                    // An empty source array makes this call throw. The exception ends the whole
                    // build, and the result then holds only code and message, without info.
                    if (!selected) {
                        JSONObject item = sourceArray.getJSONObject(0);
                        JSONObject d = new JSONObject();
                        d.put("url", item.getString("url"));
                        d.put("format", "mp4");
                        d.put("type", "video");
                        d.put("width", 0);
                        d.put("height", key);
                        d.put("audio_url", "");
                        items.put(d);
                    }
                }

                info.put("data", items);
                result.put("info", info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    @Override
    public void parse(final String url, rx.Subscriber<String> subscriber) {
        Observable.just(url)
                .map(new rx.functions.Func1<String, String>() {
                    @Override
                    public String call(String url) {
                        String req = url;
                        // Embed URLs are fetched as given. Any other URL is rebuilt into the embed
                        // form from its id.
                        if (!url.startsWith("https://www.dailymotion.com/embed/video/")) {
                            String videoId = extractVideoId(url);
                            req = "https://www.dailymotion.com/embed/video/" + videoId;
                        }
                        Log.e("parser", req);
                        String html = ChunkDownloader.getInstance().fetchText(req, null);
                        return html;
                    }
                })
                .map(new rx.functions.Func1<String, String>() {
                    @Override
                    public String call(String html) {
                        String config;
                        // Each check turns a failure at any point into null, which the third map
                        // passes on without calling parseMetadata.
                        if (!TextUtils.isEmpty(html)) {
                            config = extractConfig(html);
                            if (!TextUtils.isEmpty(config)) {
                                String js = buildScript(config);
                                if (js != null) {
                                    return evaluateScript(js);
                                }
                            }
                        }
                        return null;
                    }
                })
                .map(new rx.functions.Func1<String, String>() {
                    @Override
                    public String call(String s) {
                        String data = null;
                        if (s != null) {
                            data = parseMetadata(s);
                        }
                        return data;
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
