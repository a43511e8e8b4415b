/*
 * Builds a JSON result of a tweet's images and video variants from three downloads. parse first
 * takes the tweet id and status path from the URL, downloads the photo page, and stores its
 * og:image URLs and og:title in fields. It then downloads the video config page and reads
 * duration, thumbnail, video_url and, if there is no title yet, the config title. Finally it
 * downloads the video_url playlist, and parseVariants maps each resolution to a full variant URL.
 * buildResult combines the images in imageUrls with those variants, so each step relies on field
 * writes from the steps before it.
 */
package com.welderio.parser;

import android.text.Html;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.welderio.bus.AppUtils;
import com.welderio.callback.SiteParser;
import com.welderio.download.ChunkDownloader;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class TwitterParser implements SiteParser {

    /**
     * Written across the pipeline steps and read by buildResult. imageUrls holds a comma-joined
     * list of image URLs.
     */
    private String tweetId = "";
    private long duration = 0;
    private String thumbnail = "";
    private String title = "";
    private String imageUrls = "";

    /**
     * Returns null only when there are neither variants nor images. Otherwise the title is the
     * page title, or Tweet, joined to the id with an underscore, for example Tweet_ followed by
     * the 18 digits. data lists the images first, then one MP4 entry per variant in HashMap
     * iteration order, so the variant order is not fixed.
     */
    private String buildResult (HashMap<String, String> variants) {
        String result = null;

        if (!((variants == null || variants.size() == 0) && TextUtils.isEmpty(imageUrls))) {
            JSONObject resultJObj = new JSONObject();

            try {
                resultJObj.put ("code", 0);
                resultJObj.put ("message", "");

                JSONObject info = new JSONObject();
                info.put ("host", "Twitter");
                info.put ("duration", duration);
                info.put ("thumbnail", thumbnail);
                if (!TextUtils.isEmpty(title)) {
                    info.put("title", title + "_" + tweetId);
                } else {
                    info.put("title", "Tweet_" + tweetId);
                }

                JSONArray data = new JSONArray();

                if (!TextUtils.isEmpty(imageUrls)) {
                    // Each comma-separated URL becomes one image entry, and its format comes from
                    // the URL's extension.
                    String[] imagesArr = imageUrls.split(",");

                    for (int i = 0; i < imagesArr.length; i++) {
                        JSONObject imageInfo = new JSONObject();
                        imageInfo.put ("url", imagesArr[i]);
                        imageInfo.put ("format", AppUtils.getExtensionFromUrl(imagesArr[i]));
                        imageInfo.put ("type", "image");
                        imageInfo.put ("width", 0);
                        imageInfo.put ("height", 0);
                        imageInfo.put ("isstream", false);
                        data.put (imageInfo);
                    }
                }

                if (variants != null && variants.size() != 0) {
                    for (String key : variants.keySet()) {
                        // A key such as 1280x720 gives width 1280 and height 720, stored as
                        // strings. A key without an x gives zeros.
                        String[] resolutionsArr = key.split("x");
                        String source = variants.get(key);

                        JSONObject videoInfo = new JSONObject();
                        videoInfo.put ("url", source);
                        videoInfo.put ("format", "MP4");
                        videoInfo.put ("type", "video");

                        if (resolutionsArr.length >= 2) {
                            videoInfo.put("width", resolutionsArr[0]);
                            videoInfo.put("height", resolutionsArr[1]);
                        } else {
                            videoInfo.put("width", 0);
                            videoInfo.put("height", 0);
                        }

                        videoInfo.put ("audio_url", "");
                        data.put (videoInfo);
                    }
                }

                info.put ("data", data);

                resultJObj.put ("info", info);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            result = resultJObj.toString();
        }

        return result;
    }

    public static boolean isSupportedUrl (String url) {
        boolean valid = false;

        try {
            Pattern p = Pattern.compile("^(http(s)?://)?((www|mobile)\\.)?twitter\\.com/[^/]+/status/[0-9]{18}/?((photo/1)|(video/1))?$");
            Matcher m = p.matcher(url.trim().toLowerCase());

            if (m.matches()) {
                valid = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return valid;
    }

    /**
     * Returns an empty map when the playlist has no RESOLUTION entries, and null only when an
     * exception occurs. Pairing depends purely on order: the n-th RESOLUTION joins the n-th line
     * ending in .m3u8, and a resolution with no remaining line is skipped.
     */
    public static HashMap<String, String> parseVariants (String m3u8Content) {
        HashMap<String, String> variants = null;

        try {
            Pattern resPattern = Pattern.compile("RESOLUTION=([0-9]+x[0-9]+),", Pattern.MULTILINE);
            // Matches a whole line ending in .m3u8, and the lookahead allows no earlier .m3u8
            // within that line.
            Pattern srcPattern = Pattern.compile("^((?!\\.m3u8).)+\\.m3u8$", Pattern.MULTILINE);
            Matcher resMatcher = resPattern.matcher(m3u8Content);
            Matcher srcMatcher = srcPattern.matcher(m3u8Content);

            variants = new HashMap<>();

            // Each RESOLUTION entry is paired with the next playlist line
            while (resMatcher.find() && resMatcher.groupCount() >= 1) {
                if (srcMatcher.find()) {
                    String resolution = resMatcher.group(1);
                    String sourcePostfix = srcMatcher.group();
                    // The line is appended directly to the host, so a line starting with / forms a
                    // full URL. A repeated resolution replaces the URL stored earlier.
                    variants.put (resolution, "https://video.twimg.com" + sourcePostfix);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            variants = null;
        }

        return variants;
    }

    public static String extractConfig (String content) {
        String config = "";

        try {
            // Group 1 runs from the opening brace of the data-config attribute to the first }
            // followed by a quote, which keeps the match inside that one attribute. Html.fromHtml
            // turns entities such as &quot; back into characters so that the text can be parsed as
            // JSON.
            Pattern p = Pattern.compile("data-config=\"(\\{((?!\\}\").)+\\})", Pattern.MULTILINE);
            Matcher m = p.matcher(content);

            if (m.find() && m.groupCount() >= 1) {
                config = Html.fromHtml(m.group(1).trim()).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return config;
    }

    private static String extractTweetId (String url) {
        String tweetId = "";

        try {
            // Group 1 is the 18-digit id after /status/. The end anchor allows only the optional
            // photo/1 or video/1 suffix. Returns an empty string when there is no match.
            Pattern p = Pattern.compile("/status/([0-9]{18})/?((photo/1)|(video/1))?$");
            Matcher m = p.matcher(url.trim().toLowerCase());

            if (m.find()) {
                tweetId = m.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tweetId;
    }

    private String extractStatusPath (String url) {
        String statusPath = "";

        try {
            // The whole match is the user segment plus /status/ and the id, lower-cased along with
            // the URL. For a URL ending in someuser/status/<id>/video/1, it returns
            // someuser/status/<id>.
            Pattern p = Pattern.compile("[^/]+/status/([0-9]{18})");
            Matcher m = p.matcher(url.trim().toLowerCase());

            if (m.find()) {
                statusPath = m.group();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return statusPath;
    }

    private static String extractImages (String htmlContent) {
        String imageUrls = "";

        try {
            // [^a-zA-Z]+ lets spacing or punctuation, but no letters, sit between meta, property
            // and content. Each og:image content value is appended in page order, joined by
            // commas. The result is empty when nothing matches or on any error.
            Pattern p = Pattern.compile("<meta[^a-zA-Z]+property=\"og:image\"[^a-zA-Z]+content=\"([^\"]+)", Pattern.MULTILINE);
            Matcher m = p.matcher(htmlContent);
            int count = 0;

            while (m.find() && m.groupCount() >= 1) {
                imageUrls += (count == 0 ? "" : ",") + m.group(1);
                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            imageUrls = "";
        }

        return imageUrls;
    }

    private static String extractTitle (String htmlContent) {
        String title = "";

        try {
            Pattern p = Pattern.compile("<meta[^a-zA-Z]+property=\"og:title\"[^a-zA-Z]+content=\"([^\"]+)", Pattern.MULTILINE);
            Matcher m = p.matcher(htmlContent);

            if (m.find() && m.groupCount() >= 1) {
                // Only the first og:title is used, and its HTML entities are decoded to plain
                // characters.
                title = Html.fromHtml(m.group(1).trim()).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return title;
    }

    @Override
    public void parse (String url, Subscriber<String> observer) {
        Observable
                .just (url)
                .map (new Func1<String, String>() {
                    @Override
                    public String call (String url) {
                        // Stored for buildResult, which appends it to the title.
                        tweetId = extractTweetId(url);
                        String configUrl = String.format("https://twitter.com/i/videos/tweet/%s", tweetId);
                        // Builds the photo page address from the status path, for example
                        // user/status/<id> becomes /user/status/<id>/photo/1 on the site.
                        String imgPage = String.format("https://twitter.com/%s/photo/1", extractStatusPath(url));
                        String content = ChunkDownloader.getInstance().fetchText(imgPage, null);

                        // A null page leaves images, title and thumbnail unchanged. configUrl is
                        // still returned, so the video step always runs.
                        if (content != null) {
                            imageUrls = extractImages(content);
                            title = extractTitle(content);
                            // With no images, splitting an empty string gives one empty element,
                            // so thumbnail becomes empty instead of throwing.
                            thumbnail = imageUrls.split(",")[0];
                        }

                        return configUrl;
                    }
                })
                .map (new Func1<String, String>() {
                    @Override
                    public String call (String url) {
                        String source = null;
                        String content = ChunkDownloader.getInstance().fetchText(url, null);

                        if (content != null) {
                            String config = extractConfig(content);

                            try {
                                // An empty config means no data-config attribute was found, and
                                // source stays null.
                                if (!config.equals("")) {
                                    JSONObject configJobj = new JSONObject(config);

                                    try {
                                        // A missing or non-numeric duration falls back to 0
                                        // without failing the step. Otherwise the value is divided
                                        // by 1000, so 30500 becomes 30.
                                        duration = configJobj.getLong ("duration") / 1000;
                                    } catch (Exception e) {
                                        duration = 0;
                                    }

                                    // A missing video_url or image_src throws to the outer catch,
                                    // which resets source to null. The images found on the photo
                                    // page still reach buildResult.
                                    source = configJobj.getString ("video_url");
                                    thumbnail = configJobj.getString ("image_src");
                                    // The config title is used only when the photo page gave none.
                                    if (title.equals("")) {
                                        title = configJobj.getString("title");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                source = null;
                            }
                        }

                        return source;
                    }
                })
                .map (new Func1<String, String>() {
                    @Override
                    public String call (String source) {
                        String result = null;

                        if (source != null) {
                            // Downloads the playlist named by video_url. parseVariants reads its
                            // RESOLUTION lines and variant paths.
                            String content = ChunkDownloader.getInstance().fetchText(source, null);

                            if (content != null) {
                                HashMap<String, String> variants = parseVariants(content);
                                result = buildResult(variants);
                            }
                        }

                        // Covers a missing source, a failed playlist download, or a result of
                        // null. Calling buildResult(null) still yields a result when images were
                        // found, and null when there is nothing at all.
                        if (result == null) {
                            result = buildResult(null);
                        }

                        return result;
                    }
                })
                .subscribeOn (rx.schedulers.Schedulers.io())
                .observeOn (rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe (observer);
    }

}
