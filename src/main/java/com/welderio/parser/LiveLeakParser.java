/*
 * Turns a supported page URL into a JSON result string that describes the page's video sources.
 * parse runs a pipeline on an IO thread: it downloads the page, stores the og:title and og:image
 * meta values in the title and thumbnail fields, and collects every <source src...> tag. It then
 * passes the tags to buildResult, which reads each tag's URL, format and height. The subscriber
 * receives the string on the Android main thread. buildResult reads the fields that the extraction
 * step sets, so that step must run first.
 */
package com.welderio.parser;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.welderio.callback.SiteParser;
import com.welderio.download.ChunkDownloader;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class LiveLeakParser implements SiteParser {

    /**
     * Set from the downloaded page by parse before buildResult reads them. They stay empty strings
     * when the page has no matching meta tag.
     */
    private String title = "";
    private String thumbnail = "";

    /**
     * With at least one tag, builds code 0, an empty message and an info object whose data array
     * holds one entry per source tag, in page order. An empty list returns an empty object, "{}".
     * Duration is always "0" and width always 0. url, format and height come from the tag helpers,
     * and each is an empty string when its pattern finds nothing.
     */
    private String buildResult (List<String> sources) {
        JSONObject resultJObj = new JSONObject();

        if (sources.size() > 0) {
            try {
                resultJObj.put ("code", 0);
                resultJObj.put ("message", "");

                JSONObject info = new JSONObject();
                info.put ("host", "LiveLeak");
                info.put ("duration", "0");
                info.put ("title", this.title);
                info.put ("thumbnail", this.thumbnail);

                JSONArray data = new JSONArray();

                for (String source : sources) {
                    JSONObject videoInfo = new JSONObject();
                    videoInfo.put("url", extractSourceUrl(source));
                    videoInfo.put("format", extractSourceFormat(source));
                    videoInfo.put("type", "video");
                    videoInfo.put("width", 0);
                    videoInfo.put("height", extractSourceHeight(source));
                    videoInfo.put("audio_url", "");
                    data.put (videoInfo);
                }

                info.put ("data", data);

                resultJObj.put ("info", info);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return resultJObj.toString();
    }

    public static boolean isSupportedUrl (String url) {
        boolean valid = false;

        try {
            Pattern p = Pattern.compile("^http(s)?://((www)|m)\\.liveleak\\.com/view\\?i=[0-9a-zA-Z_]+$");
            Matcher m = p.matcher(url.trim().toLowerCase());

            if (m.find()) {
                valid = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return valid;
    }

    private static String extractTitle (String content) {
        String title = "";

        try {
            // Captures the content attribute of the first og:title tag. The negative lookahead
            // ends group 1 before the first "/>, so the match cannot run past the tag. The tag
            // must use double quotes and have no space before />, otherwise the title stays empty.
            Pattern p = Pattern.compile("<meta property=\"og:title\" content=\"(((?!\"/>).)+)\"/>");//Html/XML pattern
            Matcher m = p.matcher(content);

            if (m.find() && m.groupCount() >= 1) {
                title = m.group(1);//group 1
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return title;
    }

    private static String extractThumbnail (String content) {
        String thumbnail = "";

        try {
            // Same matching as extractTitle, applied to the og:image tag.
            Pattern p = Pattern.compile("<meta property=\"og:image\" content=\"(((?!\"/>).)+)\"/>");//Html/XML pattern
            Matcher m = p.matcher(content);

            if (m.find() && m.groupCount() >= 1) {
                thumbnail = m.group(1);//group 1
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return thumbnail;
    }

    private static List<String> extractSources (String content) {
        List<String> sources = new ArrayList<>();

        try {
            // Each match runs from <source src up to, but not including, the next >. Each list
            // entry is therefore the attribute text of one tag.
            Pattern p = Pattern.compile("<source src[^>]+", Pattern.MULTILINE);//Html/XML pattern
            Matcher m = p.matcher(content);

            while (m.find()) {
                sources.add(m.group());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sources;
    }

    private static String extractSourceUrl (String sourceTag) {
        String sourceUrl = "";

        try {
            // Group 1 is the double-quoted src value, so a tag written with single quotes yields
            // an empty URL.
            Pattern p = Pattern.compile("<source src=\"([^\"]+)\"");//Html/XML pattern
            Matcher m = p.matcher(sourceTag);

            if (m.find() && m.groupCount() >= 1) {
                sourceUrl = m.group(1);//group 1
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sourceUrl;
    }

    private static String extractSourceFormat (String sourceTag) {
        String sourceFormat = "";

        try {
            // Takes the MIME subtype after the slash. For example, type="video/mp4" gives mp4.
            Pattern p = Pattern.compile("type=\"[^/]+/([^\"]+)\"");//Html/XML pattern
            Matcher m = p.matcher(sourceTag);

            if (m.find() && m.groupCount() >= 1) {
                sourceFormat = m.group(1);//group 1
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sourceFormat;
    }

    private static String extractSourceHeight (String sourceTag) {
        String sourceHeight = "";

        try {
            // The height is the number before "p" in the source file name
            Pattern p = Pattern.compile("\\.[^.]+\\.[^_]+_([^p]+)p\\.[^?]+\\?");
            Matcher m = p.matcher(sourceTag);

            // The match needs two dots before the underscore and a ? after the file name. For a
            // src ending in clip_720p.mp4?x=1, group 1 is 720. A URL without a query string gives
            // an empty height. The height is stored as text, not as a number.
            if (m.find() && m.groupCount() >= 1) {
                sourceHeight = m.group(1);//group 1
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sourceHeight;
    }

    @Override
    public void parse (String url, Subscriber<String> observer) {
        Observable
                .just (url)
                .map (new Func1<String, String>() {
                    @Override
                    public String call (String url) {
                        // Runs on the IO scheduler chosen by subscribeOn. The text it returns
                        // feeds the extraction step.
                        String content = ChunkDownloader.getInstance().fetchText(url, null);
                        return content;
                    }
                })
                .map (new Func1<String, List<String>>() {
                    @Override
                    public List<String> call (String content) {
                        List<String> sources = null;

                        // An empty or null page leaves sources null. The next step turns that into
                        // a null result rather than an empty JSON object.
                        if (!TextUtils.isEmpty(content)) {
                            // Stored on the instance because buildResult reads title and thumbnail
                            // from fields, not from arguments.
                            LiveLeakParser.this.title = LiveLeakParser.extractTitle(content);
                            LiveLeakParser.this.thumbnail = LiveLeakParser.extractThumbnail(content);
                            sources = LiveLeakParser.extractSources(content);
                        }

                        return sources;
                    }
                })
                .map (new Func1<List<String>, String>() {
                    @Override
                    public String call (List<String> sources) {
                        return sources != null ? buildResult(sources) : null;
                    }
                })
                .subscribeOn (rx.schedulers.Schedulers.io())
                .observeOn (rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe (observer);
    }

}
