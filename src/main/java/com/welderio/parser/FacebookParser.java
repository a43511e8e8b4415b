/*
 * Turns a Facebook post or video link into a JSON description of downloadable media and delivers
 * it to an RxJava subscriber on the Android main thread. parse first fetches the canonical video
 * page for the numeric id and pulls out the onPageletArrive object literal. Duktape evaluates that
 * literal into real JSON, and the first videoData object then supplies hd_src, sd_src and the DASH
 * manifest. When that chain yields nothing, the URL as given is fetched and scraped for a
 * data-store attribute and og:image instead. The id, title and thumbnail sit in instance fields
 * that earlier stages write and later ones read, so overlapping parse calls on one instance share
 * them.
 */
package com.welderio.parser;

import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.welderio.callback.SiteParser;
import com.welderio.download.ChunkDownloader;
import com.squareup.duktape.Duktape;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import rx.Observable;

public class FacebookParser implements SiteParser {
  /**
   * Numeric id from the requested URL, used in fallback titles such as Facebook_123456.
   */
  private String videoId = "";
  private String title = "";
  /**
   * Set from the video page in parse and replaced again by buildResult when the fallback runs.
   */
  private String thumbnail = "";

  /**
   * The URL is trimmed and lowercased first, and find with a leading ^ only needs the start to
   * match up to the numeric id. A null url throws inside the try and yields false.
   */
  public static boolean isSupportedUrl(String url) {
    String pattern = "^https?://(?:www|m)\\.facebook\\.com/(?:(?:story|video/video|photo)\\.php\\?(?:story_fbid|v|fbid)=|[^/]+/videos/(?:[^/]+/)?|[^/]+/photos/pcb\\.|[^/]+/posts/|groups/[^/]+/permalink/|groups/[^?]+\\?view=permalink&id=)([0-9]+)";
    try {
      Pattern pt = Pattern.compile(pattern);
      Matcher mc = pt.matcher(url.trim().toLowerCase());
      if (mc.find()) {
        return true;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }

  private String getVideoId(String url) {
    String pattern = "^https?://(?:www|m)\\.facebook\\.com/(?:(?:story|video/video|photo)\\.php\\?(?:story_fbid|v|fbid)=|[^/]+/videos/(?:[^/]+/)?|[^/]+/photos/pcb\\.|[^/]+/posts/|groups/[^/]+/permalink/|groups/[^?]+\\?view=permalink&id=)([0-9]+)";
    try {
      Pattern pt = Pattern.compile(pattern);
      Matcher mc = pt.matcher(url.trim().toLowerCase());
      if (mc.find() && mc.groupCount() >= 1) {
        return mc.group(1);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return "";
  }

  /**
   * The dot never crosses a line break, so the greedy .+ backs off from the line end to the last }
   * followed by ); or ," on that line. The capture therefore runs to the last terminator, not the
   * first.
   */
  private String extractPageletJson(String html) {
    String pattern = "onPageletArrive\\((\\{content:\\{permalink_video_pagelet:.+\\})(?:\\);|,\")";
    try {
      Pattern pt = Pattern.compile(pattern, Pattern.MULTILINE);
      Matcher mc = pt.matcher(html);
      if (mc.find() && mc.groupCount() >= 1) {
        return mc.group(1);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return "";
  }

  // Wraps the pagelet object literal so that evaluating it yields its JSON form
  private String buildScript(String json) {
    String resultScript = null;
    try {
      // The literal has unquoted keys such as content:, which org.json cannot read, so it is
      // turned into JSON text by a JavaScript engine.
      resultScript = "(function(){ var config=" + json + " ; return JSON.stringify(config); })();";
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return resultScript;
  }

  /**
   * Each call gets its own Duktape context, which is closed in finally. An evaluation error is
   * printed and null returned, which parse treats like a missing pagelet.
   */
  private String evaluateScript(String script) {
    Duktape duktape = Duktape.create();
    try {
      return duktape.evaluate(script);
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      duktape.close();
    }
    return null;
  }

  /**
   * Captures from the first { after "videoData":[ to the } just before the first }] that follows.
   * Returns null rather than an empty string, which is what parse tests for.
   */
  private String extractVideoData(String json) {
    String pattern = "\"videoData\":\\[(\\{(?:(?!\\}\\]).)+\\})\\]";
    try {
      Pattern pt = Pattern.compile(pattern);
      Matcher mc = pt.matcher(json);
      if (mc.find() && mc.groupCount() >= 1) {
        return mc.group(1);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }

  private String extractTitle(String html) {
    // Line breaks are removed because the tempered dot cannot match them, and a title split over
    // lines would otherwise be missed. The title is returned with its entities undecoded.
    html = html.replaceAll("\r", "").replaceAll("\n", "");
    String pattern = "<title id=\"pageTitle\">((?:(?!</title>).)+)</title>";
    try {
      Pattern pt = Pattern.compile(pattern, Pattern.MULTILINE);
      Matcher mc = pt.matcher(html);
      if (mc.find() && mc.groupCount() >= 1) {
        return mc.group(1);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return "";
  }

  /**
   * Tries an img with class _4lpf first, then the first inline background-image url(...). Only
   * &amp; is turned back into &.
   */
  private String extractThumbnail(String html) {
    String pattern = "<img class=\"_4lpf\" src=\"([^\"]+)\"";
    try {
      Pattern pt = Pattern.compile(pattern, Pattern.MULTILINE);
      Matcher mc = pt.matcher(html);
      if (mc.find() && mc.groupCount() >= 1) {
        return mc.group(1).replaceAll("&amp;", "&");
      }
      pattern = "style=\"background-image: url\\(([^)]+)\\)";
      pt = Pattern.compile(pattern, Pattern.MULTILINE);
      mc = pt.matcher(html);
      if (mc.find() && mc.groupCount() >= 1) {
        return mc.group(1).replaceAll("&amp;", "&");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return "";
  }

  // Converts an ISO 8601 duration such as PT0H1M23.5S to seconds
  private long parseDuration(String input) {
    // All three parts must be present, so PT1M23S with no hours field gives 0. Seconds are
    // truncated: PT0H1M23.5S is 0*3600 + 1*60 + 23 = 83.
    String pattern = "PT([0-9]+)H([0-9]+)M([0-9.]+)S";
    try {
      Pattern pt = Pattern.compile(pattern);
      Matcher mc = pt.matcher(input);
      if (mc.find() && mc.groupCount() >= 3) {
        int h = Integer.parseInt(mc.group(1));
        int m = Integer.parseInt(mc.group(2));
        float f = Float.parseFloat(mc.group(3));
        return h * 3600 + m * 60 + (int) f;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return 0;
  }

  /**
   * Reads the first height="digits" in the given tag text, e.g. height="405" gives 405, and
   * returns 0 when absent. parseWidth does the same for width.
   */
  private int parseHeight(String input) {
    String pattern = "height=\"([0-9]+)";
    try {
      Pattern pt = Pattern.compile(pattern);
      Matcher mc = pt.matcher(input);
      if (mc.find() && mc.groupCount() >= 1) {
        return Integer.parseInt(mc.group(1));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return 0;
  }

  private int parseWidth(String input) {
    String pattern = "width=\"([0-9]+)";
    try {
      Pattern pt = Pattern.compile(pattern);
      Matcher mc = pt.matcher(input);
      if (mc.find() && mc.groupCount() >= 1) {
        return Integer.parseInt(mc.group(1));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return 0;
  }

  /**
   * Captures a data-store attribute whose JSON is entity-escaped, starting at {"videoID" (written
   * &#123;&quot;) and ending at the first &#125;. A nested object is therefore cut at its first
   * closing brace, and the caller decodes the entities.
   */
  private String extractDataStore(String html) {
    String pattern = "data-store=\"(&#123;&quot;videoID&quot;(?:(?!&#125;).)+&#125;)";
    try {
      Pattern pt = Pattern.compile(pattern, Pattern.MULTILINE);
      Matcher mc = pt.matcher(html);
      if (mc.find() && mc.groupCount() >= 1) {
        return mc.group(1);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return "";
  }

  /**
   * Matches only when property comes before content with single spaces; entities are left for the
   * caller.
   */
  private String extractOgImage(String html) {
    String pattern = "<meta property=\"og:image\" content=\"([^\"]+)";
    try {
      Pattern pt = Pattern.compile(pattern, Pattern.MULTILINE);
      Matcher mc = pt.matcher(html);
      if (mc.find() && mc.groupCount() >= 1) {
        return mc.group(1);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return "";
  }

  /**
   * hd_src and sd_src give the progressive MP4 URLs. dash_manifest, when present, adds the
   * duration, the frame sizes and any audio-only URLs. Returns {} with no code when no URL of any
   * kind is found, or when an exception is thrown before the code key is written.
   */
  private String buildResultFromJson(String info) {
    JSONObject result = new JSONObject();
    try {
      JSONObject json = new JSONObject(info);
      String hdSrcUrl = json.getString("hd_src");
      String sdSrcUrl = json.getString("sd_src");
      int hd_height = 0, hd_width = 0, sd_height = 0, sd_width = 0;
      long duration = 0;
      List<String> aUrls = new ArrayList<>();
      // getString renders a JSON null as the text "null", so that text is mapped back to null for
      // the empty checks below.
      if (hdSrcUrl != null && hdSrcUrl.equals(("null"))) {
        hdSrcUrl = null;
      }
      if (sdSrcUrl != null && sdSrcUrl.equals("null")) {
        sdSrcUrl = null;
      }
      // isNull is true both for a JSON null and for a missing key.
      String dashManifest = json.isNull("dash_manifest") ? null : json.getString("dash_manifest");
      if (!TextUtils.isEmpty(dashManifest)) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
          // With this feature on, a manifest containing a DOCTYPE fails to parse and ends in the
          // outer catch.
          factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ex) {
          // Not every parser supports this feature
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputSource inputSource = new InputSource(new StringReader(dashManifest));
        Document doc = builder.parse(inputSource);
        Element rootEle = doc.getDocumentElement();
        Element period = (Element) rootEle.getElementsByTagName("Period").item(0);
        String duration_str = period.getAttribute("duration");
        duration = parseDuration(duration_str);
        NodeList adaptationSets = period.getChildNodes();

        for (int i = 0; i < adaptationSets.getLength(); ++i) {
          Node adaptationSet = adaptationSets.item(i);
          if (adaptationSet.getNodeName().equals("AdaptationSet")) {
            // A set carrying maxHeight is taken as the video set, and its maxHeight and maxWidth
            // become the HD size.
            if (adaptationSet.getAttributes().getNamedItem("maxHeight") != null) {
              String maxHeight = adaptationSet.getAttributes().getNamedItem("maxHeight").getNodeValue();
              String maxWidth = adaptationSet.getAttributes().getNamedItem("maxWidth").getNodeValue();
              try {
                hd_height = Integer.parseInt(maxHeight);
                hd_width = Integer.parseInt(maxWidth);
              } catch (Exception ex) {
                ex.printStackTrace();
              }
              // Only the set's first child node is examined. The SD size is filled only when that
              // child is a Representation with mimeType video/mp4, and otherwise stays 0.
              Node representation = adaptationSet.getFirstChild();
              if (representation != null && representation.getNodeName().equals("Representation")
                  && representation.getAttributes().getNamedItem("mimeType") != null
                  && representation.getAttributes().getNamedItem("mimeType").getNodeValue().equals("video/mp4")) {
                try {
                  String maxHeightSd = representation.getAttributes().getNamedItem("height").getNodeValue();
                  String maxWidthSd = representation.getAttributes().getNamedItem("width").getNodeValue();
                  sd_height = Integer.parseInt(maxHeightSd);
                  sd_width = Integer.parseInt(maxWidthSd);
                } catch (Exception ex) {
                  ex.printStackTrace();
                }
              }
            } else {
              // Sets without maxHeight are searched for Representations whose mimeType contains
              // audio, and the text of each BaseURL is kept.
              NodeList res_list = adaptationSet.getChildNodes();
              for (int k = 0; k < res_list.getLength(); ++k) {
                Node res = res_list.item(k);
                if (res.getNodeName().equals("Representation") && res.getAttributes().getNamedItem("mimeType") != null
                    && res.getAttributes().getNamedItem("mimeType").getNodeValue().indexOf("audio") != -1) {
                  NodeList bases = res.getChildNodes();

                  for (int a = 0; a < bases.getLength(); ++a) {
                    Node baseUrl = bases.item(a);
                    if (baseUrl.getNodeName().equals("BaseURL")) {
                      aUrls.add(baseUrl.getTextContent());
                    }
                  }
                }
              }
            }
          }
        }
      }

      if (TextUtils.isEmpty(hdSrcUrl) && TextUtils.isEmpty(sdSrcUrl) && aUrls.size() <= 0) {
        return result.toString();
      }
      result.put("code", 0);
      result.put("message", "");
      JSONObject infoObj = new JSONObject();
      infoObj.put("host", "Facebook");
      infoObj.put("duration", duration);
      // The fallback title is written back into the field, e.g. Facebook_123456.
      if (TextUtils.isEmpty(title)) {
        title = "Facebook_" + videoId;
      }
      infoObj.put("title", title);
      infoObj.put("thumbnail", thumbnail);
      JSONArray data = new JSONArray();
      // Entries go in as audio (labelled mp3, size 0), then SD, then HD.
      if (aUrls.size() > 0) {
        for (int i = 0; i < aUrls.size(); ++i) {
          JSONObject video_info = new JSONObject();
          video_info.put("url", aUrls.get(i));
          video_info.put("format", "mp3");
          video_info.put("type", "audio");
          video_info.put("width", 0);
          video_info.put("height", 0);
          data.put(video_info);
        }
      }
      if (!TextUtils.isEmpty(sdSrcUrl)) {
        JSONObject video_info = new JSONObject();
        video_info.put("url", sdSrcUrl);
        video_info.put("format", "mp4");
        video_info.put("type", "video");
        video_info.put("width", sd_width);
        video_info.put("height", sd_height);
        video_info.put("audio_url", "");
        data.put(video_info);
      }
      if (!TextUtils.isEmpty(hdSrcUrl)) {
        JSONObject video_info = new JSONObject();
        video_info.put("url", hdSrcUrl);
        video_info.put("format", "mp4");
        video_info.put("type", "video");
        video_info.put("width", hd_width);
        video_info.put("height", hd_height);
        video_info.put("audio_url", "");
        data.put(video_info);
      }
      infoObj.put("data", data);
      result.put("info", infoObj);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return result.toString();
  }

  /**
   * Type 1 reads a photo page: the first img whose src holds .jpg gives the main image and its
   * size, and the first href to a .jpg adds a second image of size 0. Any other type, and parse
   * only passes 0, reads the data-store video JSON with og:image. The title is always
   * Facebook_<id>. {} is returned when nothing is found or parsing throws first.
   */
  private String buildResult(int type, String html) {
    JSONObject result = new JSONObject();
    if (type == 1) {
      String thumbnail2 = "";
      int width = 0, height = 0, width2 = 0, height2 = 0;
      // The tempered (?:(?!/>).)+ keeps the match inside one self-closing tag, so mc.group() is
      // that tag's text, from which width and height are read.
      String pattern = "<img src=\"([^\"]+\\.jpg[^\"]+)(?:(?!/>).)+/>";
      String pattern2 = "href=\"([^\"]+\\.jpg[^\"]+)";
      try {
        Pattern pt = Pattern.compile(pattern, Pattern.MULTILINE);
        Matcher mc = pt.matcher(html);
        if (mc.find() && mc.groupCount() >= 1) {
          this.thumbnail = mc.group(1);
          this.thumbnail = Html.fromHtml(this.thumbnail).toString();
          width = parseWidth(mc.group());
          height = parseHeight(mc.group());
        }

        pt = Pattern.compile(pattern2, Pattern.MULTILINE);
        mc = pt.matcher(html);
        if (mc.find() && mc.groupCount() >= 1) {
          Log.e("dev", mc.group());
          thumbnail2 = Html.fromHtml(mc.group(1)).toString();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      if (!TextUtils.isEmpty(thumbnail2) || !TextUtils.isEmpty(this.thumbnail)) {
        try {
          result.put("code", 0);
          result.put("message", "");
          JSONObject infoObj = new JSONObject();
          infoObj.put("host", "Facebook");
          infoObj.put("duration", 0);
          infoObj.put("title", "Facebook_" + this.videoId);
          infoObj.put("thumbnail", this.thumbnail);
          JSONArray data = new JSONArray();
          if (!TextUtils.isEmpty(this.thumbnail)) {
            JSONObject video_info = new JSONObject();
            video_info.put("url", this.thumbnail);
            video_info.put("format", "jpg");
            video_info.put("type", "image");
            video_info.put("width", width);
            video_info.put("height", height);
            video_info.put("isstream", false);
            data.put(video_info);
          }
          if (!TextUtils.isEmpty(thumbnail2)) {
            JSONObject video_info = new JSONObject();
            video_info.put("url", thumbnail2);
            video_info.put("format", "jpg");
            video_info.put("type", "image");
            video_info.put("width", width2);
            video_info.put("height", height2);
            video_info.put("isstream", false);
            data.put(video_info);
          }
          infoObj.put("data", data);
          result.put("info", infoObj);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    } else {
      String dataStore = this.extractDataStore(html);
      // The capture is decoded from entities to plain JSON text. An empty capture stays empty and
      // skips the JSON step.
      dataStore = Html.fromHtml(dataStore).toString();
      String thumbnail2 = this.extractOgImage(html);
      this.thumbnail = Html.fromHtml(thumbnail2).toString();
      try {
        String videoUrl = "";
        int width = 0, height = 0;
        if (!TextUtils.isEmpty(dataStore)) {
          // getString and getInt throw when src, width or height is missing, which leaves the
          // result as {}.
          JSONObject o = new JSONObject(dataStore);
          videoUrl = o.getString("src");
          width = o.getInt("width");
          height = o.getInt("height");
        }

        // Either the og:image thumbnail or the video URL is enough for a result; the image entry
        // is listed first.
        if (!TextUtils.isEmpty(videoUrl) || !TextUtils.isEmpty(this.thumbnail)) {
          result.put("code", 0);
          result.put("message", "");
          JSONObject infoObj = new JSONObject();
          infoObj.put("host", "Facebook");
          infoObj.put("duration", 0);
          infoObj.put("title", "Facebook_" + this.videoId);
          infoObj.put("thumbnail", this.thumbnail);
          JSONArray data = new JSONArray();
          if (!TextUtils.isEmpty(this.thumbnail)) {
            JSONObject video_info = new JSONObject();
            video_info.put("url", this.thumbnail);
            video_info.put("format", "jpg");
            video_info.put("type", "image");
            video_info.put("width", 0);
            video_info.put("height", 0);
            data.put(video_info);
          }
          if (!TextUtils.isEmpty(videoUrl)) {
            JSONObject video_info = new JSONObject();
            video_info.put("url", videoUrl);
            video_info.put("format", "mp4");
            video_info.put("type", "video");
            video_info.put("width", width);
            video_info.put("height", height);
            video_info.put("audio_url", "");
            data.put(video_info);
          }
          infoObj.put("data", data);
          result.put("info", infoObj);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return result.toString();
  }

  /**
   * Three mapping stages run on an IO thread, and the final string, possibly null, is delivered on
   * the Android main thread.
   */
  @Override public void parse(final String url, final rx.Subscriber<String> subscribe) {
    Observable.just(url).map(new rx.functions.Func1<String, String>() {
      @Override public String call(String input) {
        // The page is always fetched from the canonical video.php?v= address, whichever supported
        // URL form was given.
        videoId = getVideoId(input);
        String realUrl = String.format("https://www.facebook.com/video/video.php?v=%s", videoId);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.1.2564.97 Safari/537.36");
        return ChunkDownloader.getInstance().fetchText(realUrl, headers);
      }
    }).map(new rx.functions.Func1<String, String>() {
      @Override public String call(String html) {
        if (!TextUtils.isEmpty(html)) {
          // These fields are read later by buildResultFromJson.
          title = extractTitle(html);
          thumbnail = extractThumbnail(html);
          String pagelet = extractPageletJson(html);
          if (!TextUtils.isEmpty(pagelet)) {
            String script = buildScript(pagelet);
            if (script != null) {
              return evaluateScript(script);
            }
          }
        }
        // A null from an empty page, a missing pagelet or a failed evaluation makes the next stage
        // take the fallback.
        return null;
      }
    }).map(new rx.functions.Func1<String, String>() {
      @Override public String call(String info_json) {
        String info = info_json != null ? extractVideoData(info_json) : null;
        if (info != null) {
          return buildResultFromJson(info);
        } else {
          // Fall back to scraping the original page
          HashMap<String, String> headers = new HashMap<String, String>();
          headers.put("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.1.2564.97 Safari/537.36");
          // Fetches the URL exactly as the caller passed it, not the canonical video.php address.
          String html = ChunkDownloader.getInstance().fetchText(url, headers);
          if (html != null) {
            return buildResult(0, html);
          }
        }

        // Null reaches the subscriber when the fallback fetch also returns null.
        return null;
      }
    }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(subscribe);
  }
}
