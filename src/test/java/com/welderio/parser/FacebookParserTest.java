/*
 * Checks the Facebook parser on the two kinds of page it reads. When the page holds a bigPipe
 * pagelet script, its videoData gives the hd and sd sources and, if present, a DASH manifest whose
 * Period duration and audio representation add the duration and an audio item. The page's title
 * element and _4lpf image give the title and thumbnail. When there is no pagelet, the parser falls
 * back to the post page's entity-escaped data-store attribute and its og:image.
 */
package com.welderio.parser;

import com.welderio.AppRunner;
import com.welderio.SiteServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.welderio.parser.ParserFetch.fetch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Facebook parser: the video page's pagelet script (run through the Duktape stand-in) with
 * its DASH manifest, and the fallback to the post page's data-store when there is no pagelet.
 */
@RunWith(AppRunner.class)
public class FacebookParserTest {

    @Test
    public void pageletGivesAudioAndBothQualities() throws Exception {
        // The Period duration PT0H1M23.5S is 0 h + 1 min + 23.5 s, which is asserted as 83, so the
        // fraction is dropped. The video set's maxHeight 720 and its representation's height 360
        // match the heights asserted for the hd and sd items.
        String manifest = "<MPD><Period duration='PT0H1M23.5S'>"
                + "<AdaptationSet maxWidth='1280' maxHeight='720'><Representation mimeType='video/mp4' width='640' height='360'/>"
                + "</AdaptationSet><AdaptationSet><Representation mimeType='audio/mp4'>"
                + "<BaseURL>https://media.test/fb-audio.mp4</BaseURL></Representation></AdaptationSet></Period></MPD>";
        // The page is registered under video.php?v= with the numeric id from the /videos/<id>/ url
        // fetched below, not under that url itself.
        SiteServer.serve("www.facebook.com", "/video/video.php?v=1234567890", "<html><head>\n"
                + "<title id=\"pageTitle\">Holiday clip | Facebook</title></head><body>\n"
                + "<img class=\"_4lpf\" src=\"https://media.test/fb.jpg?a=1&amp;b=2\" />\n"
                + "<script>bigPipe.onPageletArrive({content:{permalink_video_pagelet:{container_id:\"u_0_1\"}},"
                + "jsmods:{instances:[[\"v\",[\"VideoConfig\"],[{videoData:[{hd_src:\"https://media.test/fb-hd.mp4\","
                + "sd_src:\"https://media.test/fb-sd.mp4\",dash_manifest:\"" + manifest + "\"}]}]]]}});</script>\n"
                + "</body></html>");
        String page = "https://www.facebook.com/someone/videos/1234567890/";
        assertTrue(ParserManager.getInstance().supportsUrl(page));

        JSONObject result = (JSONObject) fetch(page);

        assertEquals(0, ParserManager.getCode(result));
        JSONObject info = ParserManager.getInfo(result);
        assertEquals("Facebook", info.getString("host"));
        assertEquals("Holiday clip | Facebook", info.getString("title"));
        assertEquals(83, info.getLong("duration"));
        // The &amp; in the img src is unescaped to & in the thumbnail.
        assertEquals("https://media.test/fb.jpg?a=1&b=2", info.getString("thumbnail"));
        JSONArray data = info.getJSONArray("data");
        // Items come in this order: audio, then sd, then hd.
        assertEquals(3, data.length());
        assertEquals("https://media.test/fb-audio.mp4", data.getJSONObject(0).getString("url"));
        assertEquals("audio", data.getJSONObject(0).getString("type"));
        assertEquals("https://media.test/fb-sd.mp4", data.getJSONObject(1).getString("url"));
        assertEquals(360, data.getJSONObject(1).getInt("height"));
        assertEquals("https://media.test/fb-hd.mp4", data.getJSONObject(2).getString("url"));
        assertEquals(720, data.getJSONObject(2).getInt("height"));
    }

    @Test
    public void pageletWithoutManifestStillGivesBothQualities() throws Exception {
        // dash_manifest is null here, so there is no audio item and no duration source, yet both
        // sources still come out with sd before hd.
        SiteServer.serve("www.facebook.com", "/video/video.php?v=1234567891", "<script>bigPipe.onPageletArrive({content:"
                + "{permalink_video_pagelet:{}},videoData:[{hd_src:\"https://media.test/fb-hd.mp4\","
                + "sd_src:\"https://media.test/fb-sd.mp4\",dash_manifest:null}]});</script>");

        JSONObject info = ParserManager.getInfo((JSONObject) fetch("https://www.facebook.com/someone/videos/1234567891/"));

        JSONArray data = info.getJSONArray("data");
        assertEquals(2, data.length());
        assertEquals("https://media.test/fb-sd.mp4", data.getJSONObject(0).getString("url"));
        assertEquals("https://media.test/fb-hd.mp4", data.getJSONObject(1).getString("url"));
    }

    @Test
    public void postPageWithoutPageletGivesDataStoreVideo() throws Exception {
        String page = "https://m.facebook.com/someone/videos/555/";
        // This page has no pagelet script. Its data-store value uses &#123;, &#125; and &quot; for
        // braces and quotes, which must be decoded before it reads as JSON.
        SiteServer.serve("m.facebook.com", "/someone/videos/555/",
                "<meta property=\"og:image\" content=\"https://media.test/og.jpg?x=1&amp;y=2\" />"
                + "<div data-store=\"&#123;&quot;videoID&quot;:&quot;555&quot;,&quot;src&quot;:"
                + "&quot;https://media.test/m555.mp4&quot;,&quot;width&quot;:400,&quot;height&quot;:224&#125;\"></div>");

        JSONObject info = ParserManager.getInfo((JSONObject) fetch(page));

        // With no title element on the page, the title is Facebook_ followed by the videoID 555.
        assertEquals("Facebook_555", info.getString("title"));
        assertEquals("https://media.test/og.jpg?x=1&y=2", info.getString("thumbnail"));
        JSONArray data = info.getJSONArray("data");
        // The og:image thumbnail also becomes the first data item, of type image, ahead of the
        // video.
        assertEquals("image", data.getJSONObject(0).getString("type"));
        JSONObject video = data.getJSONObject(1);
        assertEquals("https://media.test/m555.mp4", video.getString("url"));
        assertEquals("video", video.getString("type"));
        assertEquals(224, video.getInt("height"));
    }
}
