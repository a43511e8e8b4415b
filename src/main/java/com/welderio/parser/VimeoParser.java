/*
 * Reads a Vimeo video page in two fetches and reports its progressive streams as JSON. The first
 * fetch's JSON-LD block supplies the embed URL, thumbnail and name. The name and thumbnail are
 * stored in fields for buildJson. The embed page is then fetched with its line breaks removed.
 * buildJson parses that page's "progressive" array into the code/message/info shape. A missing
 * page, an empty JSON-LD block or a missing key makes the pipeline emit null.
 */
package com.welderio.parser;

import com.welderio.callback.SiteParser;
import com.welderio.download.ChunkDownloader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

public class VimeoParser implements SiteParser {

    private String title = "";
    private String thumbnail = "";

    public static boolean isSupportedUrl(String url) {
        try {
            Pattern p = Pattern.compile("^(http(s)?://)?(www\\.)?vimeo\\.com/([^/]{9})/?$");
            Matcher m = p.matcher(url.trim().toLowerCase());
            if (m.matches()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String extractJsonLd(String data) {
        // "." in the pattern doesn't match line terminators, so line breaks are removed first to
        // let the script body span lines.
        data = data.replaceAll("\r", "").replaceAll("\n", "");
        try {
            // Captures from the first "[{" after the ld+json script tag up to its closing tag,
            // then trims the result for parsing as a JSON array.
            Pattern p = Pattern.compile("<script type=\"application/ld\\+json\">[^\\[]*(\\[\\{((?!</script>).)+)</script>");
            Matcher m = p.matcher(data);
            if (m.find() && m.groupCount() >= 1) {
                return m.group(1).trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String extractProgressive(String data) {
        try {
            // Stops at the first ']', so a ']' inside any stream value cuts the array short, and
            // the JSON parse below then fails.
            Pattern p = Pattern.compile("\"progressive\":\\[\\{[^\\]]+]");
            Matcher m = p.matcher(data);
            if (m.find()) {
                // wrap the matched member so it parses as a JSON object
                return "{" + m.group() + "}";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String extractDuration(String data) {
        try {
            // Takes the raw text after the first "duration": up to the next comma, which may
            // include quotes or a brace. It is stored as a string, and the default is "0".
            Pattern p = Pattern.compile("\"duration\":([^,]+)");
            Matcher m = p.matcher(data);
            if (m.find() && m.groupCount() >= 1) {
                return m.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    private String buildJson(String data) {
        JSONObject object = new JSONObject();
        int i;
        JSONObject jObject;
        String duration = extractDuration(data);
        String progressive = extractProgressive(data);
        // An empty progressive string fails to parse here, and the result is "{}". An entry
        // that lacks mime, url, width or height gives "{}" too.
        try {
            jObject = new JSONObject(progressive);
            JSONArray array = jObject.getJSONArray("progressive");
            if (array != null) {
                object.put("code", 0);
                object.put("message", "");
                JSONObject subObject = new JSONObject();
                subObject.put("host", "Vimeo");
                subObject.put("duration", duration);
                subObject.put("title", title);
                subObject.put("thumbnail", thumbnail);
                JSONArray items = new JSONArray();
                for (i = 0; i < array.length(); i++) {
                    JSONObject stream = array.getJSONObject(i);
                    String mime = stream.getString("mime");
                    // "video/mp4" gives format "mp4" and type "video". A mime without a slash
                    // becomes the whole format, with type "video".
                    String[] mimeParts = mime.split("/");
                    JSONObject item = new JSONObject();
                    item.put("url", stream.getString("url"));
                    if (mimeParts != null && mimeParts.length >= 2) {
                        item.put("format", mimeParts[1]);
                        item.put("type", mimeParts[0].toLowerCase());
                    } else {
                        item.put("format", mimeParts[0]);
                        item.put("type", "video");
                    }
                    item.put("width", stream.getInt("width"));
                    item.put("height", stream.getInt("height"));
                    item.put("audio_url", "");
                    items.put(item);
                }
                subObject.put("data", items);
                object.put("info", subObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            object = new JSONObject();
        }
        return object.toString();
    }

    @Override
    public void parse(String url, rx.Subscriber<String> subscriber) {
        // The second step reads only the first JSON-LD element. getString throws on a missing key,
        // and the catch then returns null. Fields set before the throw keep their new values.
        Observable.just(url)
                .map(p -> {
                    String data = ChunkDownloader.getInstance().fetchText(p, null);
                    if (data != null) {
                        return extractJsonLd(data);
                    }
                    return null;
                })
                .map(s -> {
                    if (s != null && !s.equals("")) {
                        try {
                            String embedUrl = "";
                            JSONArray array = new JSONArray(s);
                            if (array.length() > 0) {
                                JSONObject object = array.getJSONObject(0);
                                embedUrl = object.getString("embedUrl");
                                thumbnail = object.getString("thumbnailUrl");
                                title = object.getString("name");
                            }
                            if (embedUrl != null && !embedUrl.equals("")) {
                                String embedData = ChunkDownloader.getInstance().fetchText(embedUrl, null);
                                if (embedData != null) {
                                    return embedData.replaceAll("\r", "").replaceAll("\n", "");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                })
                .map(data -> {
                    if (data != null) {
                        return buildJson(data);
                    }
                    return null;
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

}
