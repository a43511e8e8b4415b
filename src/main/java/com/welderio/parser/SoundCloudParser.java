/*
 * Turns a track page URL into a JSON result with one audio entry, using two API requests. parse
 * puts the page URL and clientId into the resolve endpoint, downloads that JSON, and copies
 * duration, title, artwork URL and id from it. It then downloads the streams JSON for that id and
 * takes its http_mp3_128_url value. These values are kept in instance fields that buildResult
 * reads, so they must be set before it is called. The work runs on an IO thread, and the
 * subscriber receives the string, or null, on the Android main thread.
 */
package com.welderio.parser;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.welderio.callback.SiteParser;
import com.welderio.download.ChunkDownloader;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class SoundCloudParser implements SiteParser {

    private final String clientId = "YOUR_SOUNDCLOUD_CLIENT_ID";
    /**
     * parse fills both %s slots: first the page URL exactly as given, then the client id.
     */
    private final String resolveUrlTemplate = "http://api.soundcloud.com/resolve.json?url=%s&client_id=%s";
    private final String streamsUrlTemplate = "http://api.soundcloud.com/i1/tracks/%s/streams?client_id=%s";

    /**
     * Shared between the pipeline step that fills them and buildResult, which reads them.
     */
    private String title = "";
    private String thumbnail = "";
    private long duration = 0;
    private String audioUrl = "";
    private String format = "";

    /**
     * Returns "{}" when audioUrl is empty. Otherwise it returns a result whose data array holds
     * one audio entry with zero width and height and isstream false.
     */
    private String buildResult () {
        JSONObject resultJObj = new JSONObject();

        try {
            if (!TextUtils.isEmpty (audioUrl)) {
                resultJObj.put ("code", 0);
                resultJObj.put ("message", "");

                JSONObject info = new JSONObject();
                info.put ("host", "SoundCloud");
                info.put ("duration", duration);
                info.put ("title", title);
                info.put ("thumbnail", thumbnail);

                JSONArray data = new JSONArray();

                JSONObject audioInfo = new JSONObject();
                audioInfo.put ("url", audioUrl);
                audioInfo.put ("format", format);
                audioInfo.put ("type", "audio");
                audioInfo.put ("width", 0);
                audioInfo.put ("height", 0);
                audioInfo.put ("isstream", false);
                data.put (audioInfo);

                info.put ("data", data);

                resultJObj.put ("info", info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultJObj.toString();
    }

    public static boolean isSupportedUrl (String url) {
        boolean valid = false;

        try {
            // Requires exactly two path segments after the host: a user part and a track name made
            // of word characters or hyphens. A query string or a third segment makes the check
            // fail.
            Pattern p = Pattern.compile("^http(s)?://((www|m)\\.)?soundcloud\\.com/[^/]+/[\\w-]+$");
            Matcher m = p.matcher(url.trim().toLowerCase());

            if (m.find()) {
                valid = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return valid;
    }

    @Override
    public void parse (String url, Subscriber<String> observer) {
        Observable
                .just (url)
                .map (new Func1<String, String>() {
                    @Override
                    public String call (String url) {
                        url = String.format (resolveUrlTemplate, url, clientId);
                        String resolveJson = ChunkDownloader.getInstance().fetchText(url, null);
                        return resolveJson;
                    }
                })
                .map (new Func1<String, String>() {
                    @Override
                    public String call (String resolveJson) {
                        String result = null;

                        if (resolveJson != null) {
                            try {
                                JSONObject resolveJObj = new JSONObject (resolveJson);
                                // Integer division by 1000 truncates the value, so 215500 becomes
                                // 215.
                                duration = resolveJObj.getLong ("duration") / 1000;
                                title = resolveJObj.getString ("title");
                                // getString throws when a key is absent. The catch below then
                                // leaves result null.
                                thumbnail = resolveJObj.getString ("artwork_url");
                                format = "mp3"; // the stream read below is http_mp3_128_url, whatever the upload's format
                                // The id from the resolve response selects the streams endpoint,
                                // so this request depends on the first download succeeding.
                                String streamsUrl = String.format (streamsUrlTemplate, resolveJObj.getString ("id"), clientId);
                                String streamJson = ChunkDownloader.getInstance().fetchText(streamsUrl, null);
                                JSONObject jsonJObj = new JSONObject (streamJson);
                                audioUrl = jsonJObj.getString ("http_mp3_128_url");
                                result = buildResult();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        return result;
                    }
                })
                .subscribeOn (rx.schedulers.Schedulers.io())
                .observeOn (rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe (observer);
    }

}
