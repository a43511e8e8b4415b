/*
 * Reads a VEVO watch page and reports its streams and basic metadata as one JSON string. parse
 * downloads the page text on the IO scheduler. parseMeta fills the title, thumbnail and duration
 * fields, findVideoId pulls the video id, findStreams collects the stream fragments for that id,
 * and buildJson turns them into one item per quality. The result is delivered on the Android main
 * thread. The three fields are instance state, so parseMeta has to run before buildJson, and parse
 * calls on one instance share them. An empty page or a missing id makes the pipeline emit null.
 */
package com.welderio.parser;

import android.text.TextUtils;

import com.welderio.callback.SiteParser;
import com.welderio.download.ChunkDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;

public class VevoParser implements SiteParser {

    /**
     * Only parseMeta assigns these, and only on a match, so a page that doesn't match keeps the
     * values from an earlier parse on the same instance.
     */
    private String title = "";
    private String thumbnail = "";
    private long duration = 0;

    /**
     * Builds {"code":0,"message":"","info":{host,duration,title,thumbnail,data:[...]}}. An empty
     * list gives "{}". If an exception is thrown, the partly filled object is returned as it
     * stands.
     */
    private String buildJson(List<String> data) {
        JSONObject object = new JSONObject();
        HashMap<String, Integer> addedQualities = new HashMap<>();
        if (data.size() > 0) {
            try {
                object.put("code", 0);
                object.put("message", "");
                JSONObject subObject = new JSONObject();
                subObject.put("host", "VEVO");
                subObject.put("duration", duration);
                subObject.put("title", title);
                subObject.put("thumbnail", thumbnail);
                JSONArray array = new JSONArray();
                // one entry per quality, the first stream of each quality wins
                for (String streamStr : data) {
                    String url = findUrl(streamStr);
                    String quality = findQuality(streamStr);
                    // A quality that reads as the bare word null (from an unquoted JSON null) is
                    // skipped.
                    if (!addedQualities.containsKey(quality) && !quality.equals("null")) {
                        addedQualities.put(quality, 1);
                        JSONObject item = new JSONObject();
                        item.put("url", url);
                        item.put("format", findFormat(url));
                        item.put("type", "video");
                        // The resolution comes from the stream URL. For example, quality "high"
                        // and a URL containing "_high_1280x720_" give width "1280" and height
                        // "720" as strings. If no resolution is found, both become the number 0.
                        String resolution = findResolution(url, quality);
                        String[] size = resolution.split("x");
                        if (size.length >= 2) {
                            item.put("width", size[0]);
                            item.put("height", size[1]);
                        } else {
                            item.put("width", 0);
                            item.put("height", 0);
                        }
                        item.put("audio_url", "");
                        array.put(item);
                    }
                }
                subObject.put("data", array);
                object.put("info", subObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return object.toString();
    }

    /**
     * Lowercasing makes the check case-insensitive. find with a leading ^ accepts trailing text
     * after the artist and title segments. A null url throws inside the try and gives false.
     */
    public static boolean isSupportedUrl(String url) {
        try {
            Pattern p = Pattern.compile("^http(s)?://www\\.vevo\\.com/watch/[^/]+/[^/]+");
            Matcher m = p.matcher(url.trim().toLowerCase());
            if (m.find()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each match is a key such as "<id>.streams..." whose object starts with "quality". The object
     * may not contain a nested closing brace. The whole key-value text is kept, and findUrl and
     * findQuality re-scan it.
     */
    private static List<String> findStreams(String data, String id) {
        List<String> streams = new ArrayList<>();
        try {
            // id goes into the pattern unquoted. A pattern error is caught, and the list comes
            // back empty.
            Pattern p = Pattern.compile("\"" + id + "\\.streams[^\"]+\":\\{\"quality\"[^}]+\\}", Pattern.MULTILINE);
            Matcher m = p.matcher(data);
            while (m.find()) {
                streams.add(m.group());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return streams;
    }

    private static String findResolution(String text, String quality) {
        try {
            // stream file names use "med" for the "medium" quality
            if (quality.equals("medium")) quality = "med";
            Pattern p = Pattern.compile("_" + quality + "_([0-9]+x[0-9]+)_");
            Matcher m = p.matcher(text);
            if (m.find() && m.groupCount() >= 1) {
                return m.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void parseMeta(String data) {
        try {
            Pattern p = Pattern.compile("\"title\":\"([^\"]+)\",\"urlSafeTitle\":((?!\"copyright\":).)+\"copyright\":((?!\"thumbnailUrl\":).)+\"thumbnailUrl\":\"([^\"]+)\",((?!\"duration\":).)*\"duration\":([0-9]+)", Pattern.MULTILINE);
            Matcher m = p.matcher(data);
            if (m.find() && m.groupCount() >= 6) {
                title = m.group(1);
                thumbnail = m.group(4);
                try {
                    // Milliseconds become seconds, so 215000 gives 215. Group 6 is all digits, so
                    // this throws only past the long range. The page's duration meta tag, also
                    // divided by 1000, is then used instead. If that tag is missing, its "" fails
                    // to parse and duration keeps its old value.
                    duration = Long.parseLong(m.group(6)) / 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        String d = findDuration(data);
                        duration = Long.parseLong(d) / 1000;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String findDuration(String data) {
        try {
            Pattern p = Pattern.compile("<meta property=\"video:duration\" content=\"([0-9]+)", Pattern.MULTILINE);
            Matcher m = p.matcher(data);
            if (m.find() && m.groupCount() >= 1) {
                return m.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String findVideoId(String data) {
        try {
            // Matches a backslash-escaped JSON call videos({\"ids\":[\"...\"]}) in the page script
            // and returns the first id.
            Pattern p = Pattern.compile("videos\\(\\{\\\\\"ids\\\\\":\\[\\\\\"([^\\\\]+)\\\\\"\\]\\}\\)", Pattern.MULTILINE);
            Matcher m = p.matcher(data);
            if (m.find() && m.groupCount() >= 1) {
                return m.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String findUrl(String data) {
        try {
            Pattern p = Pattern.compile("\"url\":\"([^\"]+)\"");
            Matcher m = p.matcher(data);
            if (m.find() && m.groupCount() >= 1) {
                return m.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String findQuality(String data) {
        try {
            // The quotes are optional, so "quality":"high", gives high and "quality":null, gives
            // null. The pattern always has three groups, so group 2 is returned.
            Pattern p = Pattern.compile("\"quality\":(\")?([^\"]+)(\")?,");
            Matcher m = p.matcher(data);
            if (m.find() && m.groupCount() >= 1) {
                if (m.groupCount() >= 2) {
                    return m.group(2);
                } else {
                    return m.group(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String findFormat(String data) {
        try {
            // Returns the text after the last dot up to the end. For example, ".../v.mp4" gives
            // "mp4", while "v.mp4?a=b" gives "mp4?a=b".
            Pattern p = Pattern.compile("\\.([^.]+)$");
            Matcher m = p.matcher(data);
            if (m.find() && m.groupCount() >= 1) {
                return m.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void parse(String url, rx.Subscriber<String> subscriber) {
        // Each map step returns null to signal failure, and the later steps pass it through.
        // buildJson therefore runs only when stream fragments (possibly none) were found.
        Observable.just(url)
                .map(source -> ChunkDownloader.getInstance().fetchText(source, null))
                .map(data -> {
                    if (!TextUtils.isEmpty(data)) {
                        parseMeta(data);
                        String id = findVideoId(data);
                        if (!TextUtils.isEmpty(id)) {
                            return findStreams(data, id);
                        }
                    }
                    return null;
                })
                .map(streams -> {
                    if (streams != null) {
                        return buildJson(streams);
                    }
                    return null;
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
