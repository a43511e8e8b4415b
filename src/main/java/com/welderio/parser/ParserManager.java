/*
 * Routes a media-page URL to the site parser for its domain and reshapes that parser's output. A
 * domain label taken from the URL host selects a numeric host id. supportsUrl uses the id to run
 * that parser's static URL check, and fetch uses it to create the parser. fetch converts the
 * parser's string into a JSONObject with original_url added, keeps it as the last result and
 * forwards it; failures detected here reach the caller as onError with a bare Throwable. The
 * static getters read fields of a result's info object, and parseItems turns its data array into
 * DownloadTask objects filtered by type.
 */
package com.welderio.parser;

import com.welderio.bus.AppUtils;
import com.welderio.callback.SiteParser;
import com.welderio.model.DownloadTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserManager {

    // Maps the second-level domain of a URL to its host id
    private HashMap<String, Integer> hostIds = new HashMap<>();

    /**
     * Holds the last successfully parsed result, with original_url added. fetch clears it to null
     * at the start, so it stays null while a fetch runs or after one fails.
     */
    private JSONObject result;

    /**
     * Set only through setMessage, which also marks the manager ready. fetch never writes it.
     */
    private String message = "";

    /**
     * Cleared by fetch. Only setReady and setMessage set it back to true.
     */
    private boolean ready = true;

    /**
     * Created lazily by getInstance, which also fills hostIds. An instance built with new directly
     * would have an empty map and would reject every URL.
     */
    private static ParserManager instance;

    /**
     * Reads the code key of a parser result, passing -1 as the default for when the key is absent,
     * as in an empty {} result.
     */
    public static int getCode(JSONObject data) {
        return AppUtils.getInt(data, "code", -1);
    }

    public static ParserManager getInstance() {
        if (instance == null) {
            instance = new ParserManager();
            instance.initHostIds();
        }
        return instance;
    }

    /**
     * Keeps only elements whose type field equals type exactly, and copies their fields into
     * DownloadTask objects with empty strings and 0 as defaults. An element whose read throws
     * JSONException is skipped. A null array gives an empty list.
     */
    public static ArrayList<DownloadTask> parseItems(JSONArray dataArray, String type) {
        ArrayList<DownloadTask> items = new ArrayList<>();
        if (dataArray != null) {
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject data = null;
                try {
                    data = (JSONObject) dataArray.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                String t = AppUtils.getString(data, "type", "");
                if (type.equals(t)) {
                    DownloadTask task = new DownloadTask();
                    task.setType(type);
                    task.setFormat(AppUtils.getString(data, "format", ""));
                    task.setUrl(AppUtils.getString(data, "url", ""));
                    task.setHeight(AppUtils.getInt(data, "height", 0));
                    task.setWidth(AppUtils.getInt(data, "width", 0));
                    task.setAudioUrl(AppUtils.getString(data, "audio_url", ""));
                    items.add(task);
                }
            }
        }
        return items;
    }

    public static JSONObject getInfo(JSONObject result) {
        return AppUtils.getObject(result, "info", null);
    }

    /**
     * Takes the second-to-last label of the host and lowercases it for the lookup. A host of
     * m.example.com gives example, which is unlisted, so the result is -1. A host with a single
     * label, or a URL that java.net.URL rejects, also gives -1.
     */
    private int getHostId(String urlStr) {
        int hostId = -1;
        try {
            URL url = new URL(urlStr);
            String host = url.getHost();
            if (host != null) {
                String[] hosts = host.split("\\.");
                if (hosts.length >= 2) {
                    String key = hosts[hosts.length - 2];
                    if (hostIds.containsKey(key.toLowerCase())) {
                        hostId = hostIds.get(key.toLowerCase());
                    }
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return hostId;
    }

    public static String getTitle(JSONObject info) {
        return AppUtils.getString(info, "title", "");
    }

    public static long getDuration(JSONObject info) {
        return AppUtils.getLong(info, "duration", 0L);
    }

    public static String getHost(JSONObject info) {
        return AppUtils.getString(info, "host", "");
    }

    /**
     * Keys are compared with the lowercased label from getHostId, so they must stay lowercase.
     * Each id needs a matching case in both fetch and supportsUrl, or URLs for that domain are
     * rejected.
     */
    private void initHostIds() {
        hostIds.put("instagram", 4001);
        hostIds.put("vimeo", 4002);
        hostIds.put("twitter", 4003);
        hostIds.put("dailymotion", 4005);
        hostIds.put("liveleak", 4006);
        hostIds.put("vevo", 4007);
        hostIds.put("soundcloud", 4008);
        hostIds.put("aol", 4009);
        hostIds.put("vuclip", 4010);
        hostIds.put("sapo", 4011);
        hostIds.put("facebook", 4012);
    }

    public static String getThumbnail(JSONObject info) {
        return AppUtils.getString(info, "thumbnail", "");
    }

    public static String getOriginalUrl(JSONObject info) {
        return AppUtils.getString(info, "original_url", "");
    }

    public static JSONArray getData(JSONObject info) {
        return AppUtils.getArray(info, "data", null);
    }

    public static ArrayList<DownloadTask> getAudioItems(JSONObject info) {
        JSONArray data = getData(info);
        return parseItems(data, "audio");
    }

    public static ArrayList<DownloadTask> getVideoItems(JSONObject info) {
        JSONArray data = getData(info);
        return parseItems(data, "video");
    }

    public static ArrayList<DownloadTask> getImageItems(JSONObject info) {
        JSONArray data = getData(info);
        return parseItems(data, "image");
    }

    /**
     * Does not wait for or queue earlier calls. Each call resets result and ready and starts the
     * chosen parser, and its callbacks arrive on whatever thread that parser delivers on.
     */
    public void fetch(final String url, final rx.Subscriber<JSONObject> subscriber) {
        ready = false;
        result = null;
        SiteParser parser = null;
        final int  hostId = getHostId(url);
        // An id of -1 (a malformed url or an unlisted domain) gets onError, as below.
        if (hostId > 0) {
            switch (hostId) {
                case 4001:
                    parser = new InstagramParser();
                    break;
                case 4002:
                    parser = new VimeoParser();
                    break;
                case 4003:
                    parser = new TwitterParser();
                    break;
                case 4005:
                    parser = new DailyMotionParser();
                    break;
                case 4006:
                    parser = new LiveLeakParser();
                    break;
                case 4007:
                    parser = new VevoParser();
                    break;
                case 4008:
                    parser = new SoundCloudParser();
                    break;
                case 4009:
                    parser = new AolParser();
                    break;
                case 4010:
                    parser = new VuclipParser();
                    break;
                case 4011:
                    parser = new SapoParser();
                    break;
                case 4012:
                    parser = new FacebookParser();
                    break;
                default:
            }
            if (parser != null) {
                // Adapter that converts the parser's JSON string into an object. Completion and
                // the parser's own errors pass straight through to the caller.
                parser.parse(url, new rx.Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        subscriber.onError(e);
                    }

                    @Override
                    public void onNext(String s) {
                        // A null string, or text that is not a JSON object, ends in onError
                        // instead of onNext.
                        if (s != null) {
                            try {
                                ParserManager.this.result = new JSONObject(s);
                                // The requested URL is stored under original_url, where
                                // getOriginalUrl reads it back.
                                ParserManager.this.result.put("original_url", url);
                                subscriber.onNext(ParserManager.this.result);
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        subscriber.onError(new Throwable());
                    }
                });
            } else {
                subscriber.onError(new Throwable());
            }
        } else {
            subscriber.onError(new Throwable());
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Makes two checks: the domain must map to a host id, and that parser's own isSupportedUrl
     * must accept the full URL. An id with no case, including -1, falls to default and gives
     * false.
     */
    public boolean supportsUrl(String url) {
        boolean supported = false;
        int hostId = getHostId(url);
        switch (hostId) {
            case 4001:
                supported = InstagramParser.isSupportedUrl(url);
                break;
            case 4002:
                supported = VimeoParser.isSupportedUrl(url);
                break;
            case 4003:
                supported = TwitterParser.isSupportedUrl(url);
                break;
            case 4005:
                supported = DailyMotionParser.isSupportedUrl(url);
                break;
            case 4006:
                supported = LiveLeakParser.isSupportedUrl(url);
                break;
            case 4007:
                supported = VevoParser.isSupportedUrl(url);
                break;
            case 4008:
                supported = SoundCloudParser.isSupportedUrl(url);
                break;
            case 4009:
                supported = AolParser.isSupportedUrl(url);
                break;
            case 4010:
                supported = VuclipParser.isSupportedUrl(url);
                break;
            case 4011:
                supported = SapoParser.isSupportedUrl(url);
                break;
            case 4012:
                supported = FacebookParser.isSupportedUrl(url);
                break;
            default:
        }
        return supported;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Storing a message also sets ready back to true.
     */
    public void setMessage(String message) {
        this.message = message;
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Null until a fetch succeeds, and null again from the start of each new fetch.
     */
    public JSONObject getResult() {
        return result;
    }
}
