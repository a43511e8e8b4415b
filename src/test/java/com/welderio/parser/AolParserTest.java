/*
 * Checks the AOL parser against a video page and details API answers registered with SiteServer.
 * The video page supplies only the og:image thumbnail. The details endpoint, keyed by the id at
 * the end of the page path, supplies the title, duration and renditions. Each test reaches the
 * parser either through ParserManager's routing or by calling AolParser.parse directly on an
 * aol-video link, and reads the outcome through ParserManager's code and info accessors.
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
 * The AOL parser: the video page gives the thumbnail, the details API the title, duration and
 * renditions (HLS left out, audio told from video, size read from the file name).
 */
@RunWith(AppRunner.class)
public class AolParserTest {

    @Test
    public void videoPageGivesItsRenditions() throws Exception {
        String id = "5a1b2c3d4e5f6a7b8c9d0E1F";
        String page = "https://www.aol.com/video/channel/news/" + id + "/";
        // The page is registered under the path with its trailing slash, the same form as the url
        // fetched below.
        SiteServer.serve("www.aol.com", "/video/channel/news/" + id + "/",
                "<head><meta property=\"og:image\" content=\"https://media.test/aol.jpg\" /></head>");
        // Three renditions are given, and the m3u8 one is HLS, so only two are expected to reach
        // data below.
        SiteServer.serve("feedapi.b2c.on.aol.com", "/v1.0/app/videos/aolon/" + id + "/details",
                "{\"response\":{\"statusCode\":200,\"data\":{\"duration\":95,\"title\":\"Storm news\","
                        + "\"renditions\":[{\"format\":\"m3u8\",\"url\":\"https://media.test/storm.m3u8\"},"
                        + "{\"format\":\"mp4\",\"url\":\"https://media.test/storm_640x360_800.mp4\"},"
                        + "{\"format\":\"m4a\",\"url\":\"https://media.test/storm.m4a\"}]}}}");
        assertTrue(ParserManager.getInstance().supportsUrl(page));

        JSONObject result = (JSONObject) fetch(page);

        assertEquals(0, ParserManager.getCode(result));
        JSONObject info = ParserManager.getInfo(result);
        assertEquals("AOL", info.getString("host"));
        assertEquals("Storm news", info.getString("title"));
        assertEquals(95, info.getLong("duration"));
        assertEquals("https://media.test/aol.jpg", info.getString("thumbnail"));
        JSONArray data = info.getJSONArray("data");
        // Rendition order is kept once the HLS entry is gone, so the mp4 comes first and the m4a
        // second.
        assertEquals(2, data.length());
        assertEquals("https://media.test/storm_640x360_800.mp4", data.getJSONObject(0).getString("url"));
        assertEquals("video", data.getJSONObject(0).getString("type"));
        // The height 360 comes from the 640x360 part of the mp4's file name, since the rendition
        // itself carries no size.
        assertEquals(360, data.getJSONObject(0).getInt("height"));
        assertEquals("https://media.test/storm.m4a", data.getJSONObject(1).getString("url"));
        assertEquals("audio", data.getJSONObject(1).getString("type"));
    }

    @Test
    public void aolVideoLinkAsksForItsId() throws Exception {
        String id = "5a1b2c3d4e5f6a7b8c9d0E2F";
        SiteServer.serve("feedapi.b2c.on.aol.com", "/v1.0/app/videos/aolon/" + id + "/details",
                "{\"response\":{\"statusCode\":200,\"data\":{\"duration\":5,\"title\":\"Clip\",\"renditions\":[]}}}");

        // Calls the parser directly, without ParserManager routing, and its subscriber receives
        // the result as a JSON string, hence the cast and reparse. No page is registered for this
        // id, so the title can only come from the details API.
        Object result = fetch("aol-video://www.aol.com/video/channel/news/" + id, new AolParser()::parse);

        assertEquals("Clip", new JSONObject((String) result).getJSONObject("info").getString("title"));
    }

    @Test
    public void apiStatusOtherThan200GivesNoResult() throws Exception {
        String id = "000000000000000000000404";
        SiteServer.serve("feedapi.b2c.on.aol.com", "/v1.0/app/videos/aolon/" + id + "/details",
                "{\"response\":{\"statusCode\":404,\"data\":{}}}");

        JSONObject result = (JSONObject) fetch("https://www.aol.com/video/channel/news/" + id);

        // -1 is the code for a failed parse: a statusCode other than 200 in the API answer yields
        // no info.
        assertEquals(-1, ParserManager.getCode(result));
    }
}
