/*
 * Feeds each of six parsers a page registered on its site's own host and checks the parsed info
 * through ParserManager's getters and the data items. The fetch helper turns a timeout or an error
 * into a failure and checks the success code and original url. assertInfo compares host, title,
 * duration and thumbnail, and assertItem finds a data item by url. Registrations are cleared after
 * every test, so each test registers every page its parser requests.
 */
package com.welderio.parser;

import com.welderio.AppRunner;
import com.welderio.SiteServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * The Instagram, Vimeo, Twitter, DailyMotion, LiveLeak and Vevo parsers, each fed a page
 * of its site (served on the site's own host name) through ParserManager.fetch, as
 * FloatParseActivity calls it.
 */
@RunWith(AppRunner.class)
public class VideoSiteParsersTest {

    @After
    public void clearSites() {
        // Removes the pages this test registered so that a later test's parser cannot reach them.
        SiteServer.clear();
    }

    /** The info of the result ParserFetch gets for url, which must be a success for that url. */
    static JSONObject fetch(String url) throws Exception {
        // ParserFetch gives null if nothing came within its wait, or a Throwable if the subscriber
        // got an error; both fail here with what was received.
        Object got = ParserFetch.fetch(url);
        if (!(got instanceof JSONObject)) {
            fail("no result for " + url + ": " + got);
        }
        JSONObject result = (JSONObject) got;
        assertEquals(0, ParserManager.getCode(result));
        // The result also carries the url that was asked for, which must come back unchanged.
        assertEquals(url, ParserManager.getOriginalUrl(result));
        return result.getJSONObject("info");
    }

    static void assertInfo(JSONObject info, String host, String title, long duration, String thumbnail) {
        assertEquals(host, ParserManager.getHost(info));
        assertEquals(title, ParserManager.getTitle(info));
        assertEquals(duration, ParserManager.getDuration(info));
        assertEquals(thumbnail, ParserManager.getThumbnail(info));
    }

    /** The data item with this url: its type, format, width and height. */
    static void assertItem(JSONObject info, String url, String type, String format, int width, int height) {
        // optInt and optString give 0 and an empty string for a missing key, so a width or height
        // of 0 asserts that the item has no such value. Only the first item whose url matches is
        // checked, and if none matches, the test fails showing the whole data array.
        JSONArray data = info.optJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (url.equals(item.optString("url"))) {
                assertEquals(url, type, item.optString("type"));
                assertEquals(url, format, item.optString("format"));
                assertEquals(url, width, item.optInt("width"));
                assertEquals(url, height, item.optInt("height"));
                return;
            }
        }
        fail(url + " not in " + data);
    }

    @Test
    public void instagramVideoPost() throws Exception {
        // The post's data sits in window._sharedData under
        // entry_data.PostPage[0].graphql.shortcode_media, and is_video true gives both the display
        // image and the video.
        SiteServer.serve("www.instagram.com", "/p/BXyZ1234abc/", "<html><body><script type=\"text/javascript\">"
                + "window._sharedData = {\"entry_data\":{\"PostPage\":[{\"graphql\":{\"shortcode_media\":"
                + "{\"shortcode\":\"BXyZ1234abc\",\"is_video\":true,\"display_url\":\"https://media.test/ig/cover.jpg\","
                + "\"video_url\":\"https://media.test/ig/clip.mp4\"}}}]}};</script></body></html>");

        JSONObject info = fetch("https://www.instagram.com/p/BXyZ1234abc/");

        // The title joins fixed text with Instagram_ and the shortcode, and Instagram gives no
        // duration, so it is 0.
        assertInfo(info, "Instagram", "Instagram post by Instagram_BXyZ1234abc", 0, "https://media.test/ig/cover.jpg");
        assertEquals(2, info.getJSONArray("data").length());
        assertItem(info, "https://media.test/ig/cover.jpg", "image", "jpg", 0, 0);
        assertItem(info, "https://media.test/ig/clip.mp4", "video", "mp4", 0, 0);
    }

    @Test
    public void instagramPostWithNoMediaStillGivesItsInfo() throws Exception {
        // shortcode_media has no shortcode, display_url or video_url, and the sidecar edge list is
        // empty.
        SiteServer.serve("www.instagram.com", "/p/BXyZ1234abd/", "<script>window._sharedData = {\"entry_data\":"
                + "{\"PostPage\":[{\"graphql\":{\"shortcode_media\":{\"edge_sidecar_to_children\":{\"edges\":[]}}}}]}};</script>");

        JSONObject info = fetch("https://www.instagram.com/p/BXyZ1234abd/");

        // The missing shortcode leaves the title ending in Instagram_ and the thumbnail empty, yet
        // the fetch still counts as a success with an empty data array.
        assertInfo(info, "Instagram", "Instagram post by Instagram_", 0, "");
        assertEquals(0, info.getJSONArray("data").length());
    }

    @Test
    public void vimeoPageAndPlayer() throws Exception {
        // The page's ld+json gives the thumbnail and the embedUrl that leads to the player page
        // registered next.
        SiteServer.serve("vimeo.com", "/212345678", "<html><head>\n<script type=\"application/ld+json\">\n"
                + "[{\"@type\":\"VideoObject\",\"embedUrl\":\"https://player.vimeo.com/video/212345678\",\n"
                + "\"thumbnailUrl\":\"https://media.test/vimeo/thumb.jpg\",\"name\":\"Lake at dawn\"}]\n</script></head></html>");
        // Each progressive entry becomes a video item with its own width and height, and the
        // duration 62 comes from the player's video object.
        SiteServer.serve("player.vimeo.com", "/video/212345678", "<script>var config = {\"request\":{\"files\":"
                + "{\"progressive\":[{\"profile\":164,\"width\":640,\"mime\":\"video/mp4\",\"url\":\"https://media.test/vimeo/360.mp4\",\"height\":360},\n"
                + "{\"profile\":174,\"width\":1280,\"mime\":\"video/mp4\",\"url\":\"https://media.test/vimeo/720.mp4\",\"height\":720}]}},"
                + "\"video\":{\"duration\":62,\"title\":\"Lake at dawn\"}};</script>");

        JSONObject info = fetch("https://vimeo.com/212345678");

        assertInfo(info, "Vimeo", "Lake at dawn", 62, "https://media.test/vimeo/thumb.jpg");
        assertEquals(2, info.getJSONArray("data").length());
        assertItem(info, "https://media.test/vimeo/360.mp4", "video", "mp4", 640, 360);
        assertItem(info, "https://media.test/vimeo/720.mp4", "video", "mp4", 1280, 720);
    }

    @Test
    public void twitterPhotoPageConfigAndPlaylist() throws Exception {
        // The status page is registered only under the lower-case /photo/1 path, while the url
        // fetched below is the mixed-case status url. Its og:title and og:image are expected in
        // the info.
        SiteServer.serve("twitter.com", "/nasa/status/912345678901234567/photo/1", "<html><head>\n"
                + "<meta  property=\"og:title\" content=\"NASA on Twitter\">\n"
                + "<meta  property=\"og:image\" content=\"https://media.test/tw/pic.jpg:large\">\n</head></html>");
        // The player config is entity-escaped JSON in data-config. Its duration is in milliseconds
        // (30000 gives 30), and its image_src, not og:image, becomes the thumbnail.
        SiteServer.serve("twitter.com", "/i/videos/tweet/912345678901234567", "<div id=\"playerContainer\" data-config=\""
                + "{&quot;duration&quot;:30000,&quot;video_url&quot;:&quot;https://video.twimg.com/ext_tw_video/9/pu/pl/list.m3u8&quot;,"
                + "&quot;image_src&quot;:&quot;https://media.test/tw/thumb.jpg&quot;,&quot;title&quot;:&quot;clip&quot;}\"></div>");
        // The master playlist lists variants with paths relative to its host, and each variant
        // becomes a video item whose width and height come from RESOLUTION.
        SiteServer.serve("video.twimg.com", "/ext_tw_video/9/pu/pl/list.m3u8", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=256000,RESOLUTION=320x180,CODECS=\"mp4a.40.2,avc1.4d0015\"\n"
                + "/ext_tw_video/9/pu/pl/320x180/a.m3u8\n"
                + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=2176000,RESOLUTION=1280x720,CODECS=\"mp4a.40.2,avc1.640020\"\n"
                + "/ext_tw_video/9/pu/pl/1280x720/b.m3u8\n");

        JSONObject info = fetch("https://twitter.com/NASA/status/912345678901234567");

        // The title is the og:title, an underscore, and the status id.
        assertInfo(info, "Twitter", "NASA on Twitter_912345678901234567", 30, "https://media.test/tw/thumb.jpg");
        assertEquals(3, info.getJSONArray("data").length());
        assertItem(info, "https://media.test/tw/pic.jpg:large", "image", "jpg", 0, 0);
        // The variant urls are resolved against video.twimg.com, and their format is given in
        // upper case as MP4.
        assertItem(info, "https://video.twimg.com/ext_tw_video/9/pu/pl/320x180/a.m3u8", "video", "MP4", 320, 180);
        assertItem(info, "https://video.twimg.com/ext_tw_video/9/pu/pl/1280x720/b.m3u8", "video", "MP4", 1280, 720);
    }

    @Test
    public void dailyMotionEmbedConfigScript() throws Exception {
        // Only the embed page is registered, and the parser reaches it from the id before the
        // underscore in the /video/x6abcde_cats-playing url.
        SiteServer.serve("www.dailymotion.com", "/embed/video/x6abcde", "<html><body><script>\n"
                + "var config = {\"context\":{\"embedder\":null},\"metadata\":{\"id\":\"x6abcde\",\"title\":\"Cats playing\","
                + "\"duration\":95,\"poster_url\":\"https://media.test/dm/poster.jpg\",\"qualities\":{"
                + "\"auto\":[{\"type\":\"application/x-mpegURL\",\"url\":\"https://media.test/dm/master.m3u8\"}],\n"
                + "\"380\":[{\"type\":\"application/x-mpegURL\",\"url\":\"https://media.test/dm/380.m3u8\"},"
                + "{\"type\":\"video/mp4\",\"url\":\"https://media.test/dm/380.mp4\"}],\n"
                + "\"720\":[{\"type\":\"video/mp4\",\"url\":\"https://media.test/dm/720.mp4\"}]}}};\n"
                + "window.playerV5 = dmp.create(document.getElementById('player'), config);\n</script></body></html>");

        JSONObject info = fetch("https://www.dailymotion.com/video/x6abcde_cats-playing");

        assertInfo(info, "DailyMotion", "Cats playing", 95, "https://media.test/dm/poster.jpg");
        // HLS entries, including the whole auto quality, are left out, which leaves the two mp4s.
        // Each height is its quality key (380, 720), and the width stays 0.
        assertEquals(2, info.getJSONArray("data").length());
        assertItem(info, "https://media.test/dm/380.mp4", "video", "mp4", 0, 380);
        assertItem(info, "https://media.test/dm/720.mp4", "video", "mp4", 0, 720);
    }

    @Test
    public void liveLeakViewPage() throws Exception {
        // LiveLeak gives no duration here, and the two sources differ in container and resolution
        // tag.
        SiteServer.serve("www.liveleak.com", "/view?i=a1b_1512345678", "<html><head>\n"
                + "<meta property=\"og:title\" content=\"Storm over the bay\"/>\n"
                + "<meta property=\"og:image\" content=\"https://media.test/ll/thumb.jpg\"/>\n</head><body><video>\n"
                + "<source src=\"https://media.test/ll/storm.h264_720p.mp4?ec_rate=230\" type=\"video/mp4\" res=\"HD\">\n"
                + "<source src=\"https://media.test/ll/storm.h264_270p.webm?ec_rate=100\" type=\"video/webm\" res=\"SD\">\n"
                + "</video></body></html>");

        JSONObject info = fetch("https://www.liveleak.com/view?i=a1b_1512345678");

        assertInfo(info, "LiveLeak", "Storm over the bay", 0, "https://media.test/ll/thumb.jpg");
        assertEquals(2, info.getJSONArray("data").length());
        // The height comes from the _720p or _270p tag in the file name, and the format from the
        // extension before the query string.
        assertItem(info, "https://media.test/ll/storm.h264_720p.mp4?ec_rate=230", "video", "mp4", 0, 720);
        assertItem(info, "https://media.test/ll/storm.h264_270p.webm?ec_rate=100", "video", "webm", 0, 270);
    }

    @Test
    public void vevoWatchPage() throws Exception {
        String id = "GBUM71500001";
        // The initial store holds three streams, but the third file name carries no WxH size, and
        // only the other two are expected as items.
        SiteServer.serve("www.vevo.com", "/watch/aurora/running-with-the-wolves/" + id, "<html><head>"
                + "<meta property=\"video:duration\" content=\"215480\"></head><body><script>"
                + "window.__INITIAL_STORE__ = {\"apollo\":{\"Video:" + id + "\":{\"title\":\"Running With The Wolves\","
                + "\"urlSafeTitle\":\"running-with-the-wolves\",\"copyright\":\"(C) 2015 Decca\","
                + "\"thumbnailUrl\":\"https://media.test/vevo/thumb.jpg\",\"isrc\":\"" + id + "\",\"duration\":215480},"
                + "\"" + id + ".streams.0\":{\"quality\":\"high\",\"url\":\"https://media.test/vevo/wolves_high_1280x720_h264_2000.mp4\",\"version\":2},"
                + "\"" + id + ".streams.1\":{\"quality\":\"medium\",\"url\":\"https://media.test/vevo/wolves_med_640x360_h264_800.mp4\",\"version\":2},"
                + "\"" + id + ".streams.2\":{\"quality\":\"high\",\"url\":\"https://media.test/vevo/wolves_high_alt.mp4\",\"version\":2}}};"
                + "window.__QUERY__ = \"videos({\\\"ids\\\":[\\\"" + id + "\\\"]})\";</script></body></html>");

        JSONObject info = fetch("https://www.vevo.com/watch/aurora/running-with-the-wolves/" + id);

        // The store gives duration in milliseconds: 215480 becomes 215.
        assertInfo(info, "VEVO", "Running With The Wolves", 215, "https://media.test/vevo/thumb.jpg");
        assertEquals(2, info.getJSONArray("data").length());
        // Width and height are read from the 1280x720 and 640x360 parts of the file names.
        assertItem(info, "https://media.test/vevo/wolves_high_1280x720_h264_2000.mp4", "video", "mp4", 1280, 720);
        assertItem(info, "https://media.test/vevo/wolves_med_640x360_h264_800.mp4", "video", "mp4", 640, 360);
    }
}
