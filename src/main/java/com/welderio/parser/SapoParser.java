/*
 * Resolves a video page URL to a single MP4 entry by way of the site's RSS feed. parse takes the
 * 20-character id from the URL, fills it into urlTemplate and downloads that feed on an IO thread.
 * It hands the text to parseRss, which reads the first item of the first channel and builds the
 * JSON result string. The subscriber gets that string on the Android main thread, or null when the
 * feed download returned null. parseRss keeps all its values in locals, so calls share no mutable
 * state.
 */
package com.welderio.parser;

import android.text.TextUtils;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.welderio.callback.SiteParser;
import com.welderio.download.ChunkDownloader;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class SapoParser implements SiteParser {

    /**
     * The %s receives the id from extractId. A null id is formatted as the text null.
     */
    private final String urlTemplate = "http://rd3.videos.sapo.pt/%s/rss2";

    public static boolean isSupportedUrl (String url) {
        boolean valid = false;

        try {
            Pattern p = Pattern.compile("^https?://((v2|www)\\.)?videos\\.sapo\\.pt/[0-9a-zA-Z]{20}/?$");
            Matcher m = p.matcher(url.trim().toLowerCase());

            if (m.find()) {
                valid = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return valid;
    }

    private static String extractId (String url) {
        String id = null;

        try {
            // Same shape as the pattern in isSupportedUrl, but applied without lower-casing, so
            // the id keeps its letter case. Group 3 is the id because groups 1 and 2 belong to the
            // optional host prefix. A non-matching URL, or any exception, returns null.
            Pattern p = Pattern.compile("^https?://((v2|www)\\.)?videos\\.sapo\\.pt/([0-9a-zA-Z]{20})/?$");
            Matcher m = p.matcher(url.trim());

            if (m.find() && m.groupCount() >= 3) {
                id = m.group(3);//group 3
            }
        } catch (Exception ignored) {
        }

        return id;
    }

    /**
     * Starts from zero duration and size and empty strings, then overwrites them from matching
     * child elements of the first item. Only when a video file URL was found does it write code 0,
     * a message and an info object with one data entry. Otherwise, or on any exception such as a
     * missing channel or item element or a non-numeric time, it returns "{}".
     */
    private String parseRss (String rss) {
        JSONObject resultJObj = new JSONObject();
        long duration = 0;
        int width = 0;
        int height = 0;
        String title = "";
        String thumbnail = "";
        String videoUrl = "";

        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Entity references are kept as reference nodes instead of being replaced by their
            // defined text.
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document xmlDocument = documentBuilder.parse(new InputSource(new StringReader(rss)));
            Element rootElement = xmlDocument.getDocumentElement(),
                    channel = (Element) rootElement.getElementsByTagName("channel").item(0),
                    videoItem = (Element) channel.getElementsByTagName("item").item(0);

            NodeList nl = videoItem.getChildNodes();

            for (int n = 0; n < nl.getLength(); n++) {
                Node node = nl.item(n);

                if (node != null) {
                    // Lower-casing lets elements match regardless of letter case. Namespaced
                    // elements are matched by their full prefixed name, such as sapo:time.
                    String nodeName = node.getNodeName().toLowerCase();

                    // A later element with the same name overwrites the value taken from an
                    // earlier one.
                    switch (nodeName) {
                        case "title": {
                            title = node.getTextContent();
                        }
                        break;

                        case "sapo:time": {
                            // Duration is given as h:m:s or m:s
                            String[] timeArr = node.getTextContent().split(":");

                            if (timeArr.length >= 3) {
                                // Example: 1:02:03 gives 3 + 2*60 + 1*3600 = 3723 seconds.
                                // duration accumulates, so two sapo:time elements would be added
                                // together.
                                duration += Integer.parseInt(timeArr[2]) + Integer.parseInt(timeArr[1]) * 60 + Integer.parseInt(timeArr[0]) * 60 * 60;
                            } else if (timeArr.length >= 2) {
                                // Example: 4:05 gives 5 + 4*60 = 245 seconds. A value with no
                                // colon adds nothing, and a non-numeric part throws and ends the
                                // whole parse.
                                duration += Integer.parseInt(timeArr[1]) + Integer.parseInt(timeArr[0]) * 60;
                            }
                        }
                        break;

                        case "media:content": {
                            // Takes the url attribute. A media:content element without one throws,
                            // and the result becomes "{}".
                            thumbnail = node.getAttributes().getNamedItem("url").getNodeValue();
                        }
                        break;

                        case "sapo:videosize": {
                            // Example: 640x360 gives width 640 and height 360. A value without an
                            // x leaves both at 0.
                            String[] sizeArr = node.getTextContent().split("x");

                            if (sizeArr.length >= 2) {
                                width = Integer.parseInt(sizeArr[0]);
                                height = Integer.parseInt(sizeArr[1]);
                            }
                        }
                        break;

                        case "sapo:videofile": {
                            videoUrl = node.getTextContent();
                        }
                        break;
                    }
                }
            }

            if (!TextUtils.isEmpty(videoUrl)) {
                resultJObj.put ("code", 0);
                resultJObj.put ("message", "");

                JSONObject info = new JSONObject();
                info.put ("host", "SAPO");
                info.put ("duration", duration);
                info.put ("title", title);
                info.put ("thumbnail", thumbnail);

                JSONArray data = new JSONArray();

                JSONObject videoInfo = new JSONObject();
                videoInfo.put ("url", videoUrl);
                // The format is fixed to MP4 whatever the file URL contains.
                videoInfo.put ("format", "MP4");
                videoInfo.put ("type", "video");
                videoInfo.put ("width", width);
                videoInfo.put ("height", height);
                videoInfo.put ("audio_url", "");
                data.put (videoInfo);

                info.put ("data", data);

                resultJObj.put ("info", info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultJObj.toString();
    }

    @Override
    public void parse (String url, Subscriber<String> observer) {
        Observable
                .just (url)
                .map (new Func1<String, String>() {
                    @Override
                    public String call (String url) {
                        // A URL that does not match gives a null id, which ends up in the feed URL
                        // as the text null.
                        return String.format(urlTemplate, extractId(url));
                    }
                })
                .map (new Func1<String, String>() {
                    @Override
                    public String call (String url) {
                        String rss = ChunkDownloader.getInstance().fetchText(url, null);
                        return rss;
                    }
                })
                .map (new Func1<String, String>() {
                    @Override
                    public String call (String rss) {
                        // A null download yields a null result for the subscriber. Otherwise
                        // parseRss always returns a JSON string.
                        return rss != null ? parseRss(rss) : null;
                    }
                })
                .subscribeOn (rx.schedulers.Schedulers.io())
                .observeOn (rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe (observer);
    }

}
