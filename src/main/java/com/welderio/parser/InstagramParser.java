/*
 * Turns an Instagram post link into the same JSON result shape the Facebook parser produces. parse
 * fetches the page on an IO thread, buildResult reads the window._sharedData JSON embedded in it,
 * and the string reaches the subscriber on the Android main thread. A single post yields one image
 * plus a video when is_video is set. A carousel yields one image per child and a video for each
 * video child.
 */
package com.welderio.parser;

import android.text.TextUtils;

import com.welderio.bus.AppUtils;
import com.welderio.callback.SiteParser;
import com.welderio.download.ChunkDownloader;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

public class InstagramParser implements SiteParser {
  /**
   * The whole trimmed, lowercased string must be a /p/ link with exactly 11 non-slash characters
   * and at most a trailing slash. The scheme and www are optional, so instagram.com/p/abcdefghijk
   * matches, but a link with a query string does not.
   */
  public static boolean isSupportedUrl(String url) {
    try {
      String pattern = "^(http(s)?://)?(www\\.)?instagram\\.com/p/([^/]{11})/?$";
      Pattern pt = Pattern.compile(pattern);
      Matcher mc = pt.matcher(url.trim().toLowerCase());
      if (mc.matches()) {
        return true;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }

  /**
   * Skips from window._sharedData to the first {, then lazily captures up to the first ;</script>.
   * An empty return makes the JSONObject constructor in buildResult throw, which yields {}.
   */
  public static String extractSharedData(String html) {
    String pattern = "window._sharedData[^{]+([\\s\\S]*?);</script>";
    Pattern pt = Pattern.compile(pattern);
    Matcher mc = pt.matcher(html);
    if (mc.find() && mc.groupCount() >= 1) {
      return mc.group(1);
    }
    return "";
  }

  private String buildResult(String html) {
    ArrayList<String> images = new ArrayList<>();
    ArrayList<String> videos = new ArrayList<>();
    String shortcode = "";
    try {
      JSONObject shareData = new JSONObject(extractSharedData(html));
      JSONObject media = shareData.getJSONObject("entry_data")
          .getJSONArray("PostPage").getJSONObject(0)
          .getJSONObject("graphql").getJSONObject("shortcode_media");
      // Single post versus carousel is decided by searching the raw HTML text for
      // edge_sidecar_to_children, not the parsed media object.
      if (html.indexOf("edge_sidecar_to_children") == -1) {
        boolean is_video = media.getBoolean("is_video");
        String display_url = media.getString("display_url");
        images.add(display_url);
        shortcode = media.getString("shortcode");
        if (is_video) {
          String video_url = media.getString("video_url");
          videos.add(video_url);
        }
      } else {
        JSONArray array = media.getJSONObject("edge_sidecar_to_children").getJSONArray("edges");
        for (int i = 0; i < array.length(); ++i) {
          JSONObject edge_node = (JSONObject) array.get(i);
          JSONObject node = edge_node.getJSONObject("node");
          if (node != null) {
            String image_url = node.getString("display_url");
            images.add(image_url);
            // A carousel's title uses the first child's shortcode.
            if (TextUtils.isEmpty(shortcode)) {
              shortcode = node.getString("shortcode");
            }
            boolean is_video = node.getBoolean("is_video");
            if (is_video) {
              String video_url = node.getString("video_url");
              videos.add(video_url);
            }
          }
        }
      }
    } catch (JSONException ex) {
      ex.printStackTrace();
      return "{}"; // no code: the caller shows the parse error
    }
    JSONObject result = new JSONObject();
    try {
      result.put("code", 0);
      result.put("message", "");
      JSONObject infoObj = new JSONObject();
      infoObj.put("host", "Instagram");
      // Duration is written as the string "0", whereas the Facebook parser writes a number.
      infoObj.put("duration", "0");
      infoObj.put("title", "Instagram post by Instagram_" + shortcode);
      infoObj.put("thumbnail", images.size() > 0 ? images.get(0) : "");
      JSONArray data = new JSONArray();
      // Images come before videos, and the thumbnail is the first image.
      if (images.size() > 0) {
        for (String image_url : images) {
          JSONObject image_info = new JSONObject();
          image_info.put("url", image_url);
          image_info.put("format", AppUtils.getExtensionFromUrl(image_url));
          image_info.put("type", "image");
          image_info.put("width", 0);
          image_info.put("height", 0);
          data.put(image_info);
        }
      }
      if (videos.size() > 0) {
        for (String video_url : videos) {
          JSONObject video_info = new JSONObject();
          video_info.put("url", video_url);
          video_info.put("format", AppUtils.getExtensionFromUrl(video_url));
          video_info.put("type", "video");
          video_info.put("width", 0);
          video_info.put("height", 0);
          video_info.put("audio_url", "");
          data.put(video_info);
        }
      }
      infoObj.put("data", data);
      result.put("info", infoObj);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return result.toString();
  }

  @Override public void parse(final String url, final rx.Subscriber<String> subscribe) {
    Observable.just(url).map(new rx.functions.Func1<String, String>() {
      @Override public String call(String realUrl) {
        String html = ChunkDownloader.getInstance().fetchText(realUrl, null);
        if (html == null) {
          return null;
        }
        return html;
      }
    }).map(new rx.functions.Func1<String, String>() {
      @Override public String call(String html) {
        // A null page skips buildResult and reaches the subscriber as null.
        return html != null ? buildResult(html) : null;
      }
    }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(subscribe);
  }
}
