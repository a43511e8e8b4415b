/*
 * Pulls a single video link, title, thumbnail and duration from a Vuclip page and reports them as
 * a one-item JSON result. parse fetches the page with a desktop browser User-Agent header. It then
 * takes one of two extraction paths, depending on whether a full-size video tag is present. Each
 * path sets all five instance fields, and buildJson reads them afterwards. Width and height are
 * fixed at 424x240. If no link is found the result is "{}", and if the fetch returns null the
 * pipeline emits null.
 */
package com.welderio.parser;

import android.text.Html;
import android.text.TextUtils;

import com.welderio.callback.SiteParser;
import com.welderio.download.ChunkDownloader;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

public class VuclipParser implements SiteParser {

    /**
     * Shared between parse's map step and buildJson. Every parse overwrites all five before
     * buildJson runs. title can be null, because both title extractors return null when nothing
     * matches.
     */
    private String title = "";
    private String thumbnail = "";
    private long duration = 0;
    private String url = "";
    private String format = "";

    /**
     * Returns "{}" unless url is non-empty. The width and height are constants, not read from the
     * page.
     */
    private String buildJson() {
        JSONObject object = new JSONObject();
        try {
            if (!TextUtils.isEmpty(url)) {
                object.put("code", 0);
                object.put("message", "");
                JSONObject subObject = new JSONObject();
                subObject.put("host", "Vuclip");
                subObject.put("duration", duration);
                subObject.put("title", title);
                subObject.put("thumbnail", thumbnail);
                JSONArray items = new JSONArray();
                JSONObject item = new JSONObject();
                item.put("url", url);
                item.put("format", format);
                item.put("type", "video");
                item.put("width", 424);
                item.put("height", 240);
                item.put("audio_url", "");
                items.put(item);
                subObject.put("data", items);
                object.put("info", subObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    public static boolean isSupportedUrl(String url) {
        try {
            // Accepts the www or m subdomain and a numeric cid, compared in lower case. find
            // allows further parameters after the digits.
            Pattern p = Pattern.compile("^https?://((www)|m)\\.vuclip\\.com/w\\?cid=[0-9]+");
            Matcher m = p.matcher(url.trim().toLowerCase());
            if (m.find()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static String extractPageTitle(String data) {
        try {
            Pattern p = Pattern.compile("<meta name=\"title\" content=\"([^\"]+)\"\\s?/>", Pattern.MULTILINE);
            Matcher m = p.matcher(data);
            if (m.find() && m.groupCount() >= 1) {
                String szTitle = m.group(1);
                // drop the trailing "-suffix" part of the title
                Pattern suffixPattern = Pattern.compile("^(.+)-[^-]+$");
                // (.+) is greedy, so the split is at the last hyphen. "A-B - Site" gives "A-B",
                // and a title with no hyphen is returned unchanged.
                Matcher suffixMatcher = suffixPattern.matcher(szTitle);
                if (suffixMatcher.find() && suffixMatcher.groupCount() >= 1) {
                    return suffixMatcher.group(1).trim();
                }
                return szTitle;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null rather than "" when the meta title is missing, unlike the other extractors.
        return null;
    }

    private static String extractTitleFallback(String data) {
        try {
            // "." doesn't match line terminators, so a title element split across lines is not
            // found and null is returned.
            Pattern p = Pattern.compile("<title>((?:(?!</title>).)*)</title>", Pattern.MULTILINE);
            Matcher m = p.matcher(data);
            if (m.find() && m.groupCount() >= 1) {
                String szTitle = m.group(1);
                Pattern suffixPattern = Pattern.compile("^(.+)-[^-]+$");
                Matcher suffixMatcher = suffixPattern.matcher(szTitle);
                if (suffixMatcher.find() && suffixMatcher.groupCount() >= 1) {
                    return suffixMatcher.group(1).trim();
                }
                return szTitle;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String extractVideoTag(String data) {
        try {
            // Requires these exact width and height attribute strings. It returns the whole
            // opening tag, which extractPoster and extractSrc then search, so their matches stay
            // inside the tag.
            Pattern p = Pattern.compile("<video width=\"100%\" height=\"100%\"[^>]+>", Pattern.MULTILINE);
            Matcher m = p.matcher(data);
            if (m.find()) {
                return m.group();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String extractPoster(String data) {
        try {
            Pattern p = Pattern.compile("poster=\"([^\"]+)\"");
            Matcher m = p.matcher(data);
            if (m.find() && m.groupCount() >= 1) {
                return m.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String extractThumbnail(String data) {
        try {
            // Takes the first image that directly follows an anchor's opening tag.
            Pattern p = Pattern.compile("<a href=\"[^\"]*\"><img src=\"([^\"]+)", Pattern.MULTILINE);
            Matcher m = p.matcher(data);
            if (m.find() && m.groupCount() >= 1) {
                return m.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String extractSrc(String data) {
        try {
            Pattern p = Pattern.compile("src=\"([^\"]+)\"");
            Matcher m = p.matcher(data);
            if (m.find() && m.groupCount() >= 1) {
                return m.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String extractLink(String data) {
        try {
            // The href must contain .3gp, .mp4, .mp3 or .m4a, and a query or other text may
            // follow.
            Pattern p = Pattern.compile("<a href=\"([^\"]+\\.(?:3gp|mp4|mp3|m4a)[^\"]*)\"", Pattern.MULTILINE);
            Matcher m = p.matcher(data);
            if (m.find() && m.groupCount() >= 1) {
                // the link is HTML-escaped (e.g. &amp;)
                return Html.fromHtml(m.group(1)).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String extractExtension(String data) {
        try {
            // Needs a dot-segment followed by '?'. ".../clip.3gp?t=1" gives "3gp", and a URL with
            // no '?' gives "".
            Pattern p = Pattern.compile("\\.([^.]+)\\?");
            Matcher m = p.matcher(data);
            if (m.find() && m.groupCount() >= 1) {
                return m.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static long parseDuration(String data) {
        long duration = 0;
        try {
            // The text between the small paragraph and its span is split on ':'. Fields must be
            // bare digits, because a space or other character makes parseInt throw and 0 is
            // returned. A value with no colon also gives 0.
            Pattern p = Pattern.compile("<p class=\"small\">([^<]+)<span>", Pattern.MULTILINE);
            Matcher m = p.matcher(data);
            if (m.find() && m.groupCount() >= 1) {
                String d = m.group(1);
                String[] filds = d.split(":");
                // h:mm:ss or mm:ss, in seconds
                if (filds.length >= 3) {
                    // "1:02:03" gives 3 + 2*60 + 1*3600 = 3723 seconds.
                    duration = Integer.parseInt(filds[2]) + 0L + Integer.parseInt(filds[1]) * 60 + Integer.parseInt(filds[0]) * 60 * 60;
                } else if (filds.length >= 2) {
                    // "4:05" gives 5 + 4*60 = 245 seconds.
                    duration = Integer.parseInt(filds[1]) + 0L + Integer.parseInt(filds[0]) * 60;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

    private static long parseSpanDuration(String data) {
        long duration = 0;
        try {
            // Reads the duration from the parentheses just before the closing span, span and
            // paragraph tags. For example, "(3:15)" gives 195, with the same parsing rules as
            // parseDuration.
            Pattern p = Pattern.compile("<span class=[^(]+\\(([^)]+)\\)</span></span></p>", Pattern.MULTILINE);
            Matcher m = p.matcher(data);
            if (m.find() && m.groupCount() >= 1) {
                String szDuration = m.group(1);
                String[] filds = szDuration.split(":");
                if (filds.length >= 3) {
                    duration = Integer.parseInt(filds[2]) + 0L + Integer.parseInt(filds[1]) * 60 + Integer.parseInt(filds[0]) * 60 * 60;
                } else if (filds.length >= 2) {
                    duration = Integer.parseInt(filds[1]) + 0L + Integer.parseInt(filds[0]) * 60;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

    @Override
    public void parse(String pageUrl, rx.Subscriber<String> subscriber) {
        Observable.just(pageUrl)
                .map(p -> {
                    HashMap<String, String> headers = new HashMap<>();
                    // A fixed desktop browser User-Agent is sent with the page request.
                    headers.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.12; rv:53.0) Gecko/20100101 Firefox/53.0");
                    return ChunkDownloader.getInstance().fetchText(p, headers);
                })
                .map(data -> {
                    String result = null;
                    if (data != null) {
                        // pages either embed a <video> tag or offer a plain download link
                        String videoTag = extractVideoTag(data);
                        if (!TextUtils.isEmpty(videoTag)) {
                            title = extractPageTitle(data);
                            duration = parseDuration(data);
                            thumbnail = extractPoster(videoTag);
                            url = extractSrc(videoTag);
                            format = extractExtension(url);
                        } else {
                            title = extractTitleFallback(data);
                            duration = parseSpanDuration(data);
                            thumbnail = extractThumbnail(data);
                            url = extractLink(data);
                            format = extractExtension(url);
                        }
                        // Runs even when nothing was found, and then yields "{}" because url is
                        // empty.
                        result = buildJson();
                    }
                    return result;
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
