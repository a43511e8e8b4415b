/*
 * Checks the Sapo parser: the id from a videos.sapo.pt page url selects the rss2 feed on
 * rd3.videos.sapo.pt. That feed's single item gives the title, duration, thumbnail, and the video
 * file with its size.
 */
package com.welderio.parser;

import com.welderio.AppRunner;
import com.welderio.SiteServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.welderio.parser.ParserFetch.fetch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Sapo parser: the video id is read from the page URL and its RSS feed gives the video.
 */
@RunWith(AppRunner.class)
public class SapoParserTest {

    @Test
    public void rssFeedGivesTheVideo() throws Exception {
        String id = "AbCdEfGhIj0123456789";
        // The channel title SAPO Videos must not be taken for the item's title, Golo do ano.
        SiteServer.serve("rd3.videos.sapo.pt", "/" + id + "/rss2", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:sapo=\"http://videos.sapo.pt/mrss/\">"
                + "<channel><title>SAPO Videos</title><item><title>Golo do ano</title>"
                + "<sapo:time>01:02:30</sapo:time><media:content url=\"https://media.test/golo.jpg\"/>"
                + "<sapo:videoSize>640x360</sapo:videoSize><sapo:videoFile>https://media.test/golo.mp4</sapo:videoFile>"
                + "</item></channel></rss>");
        String page = "https://videos.sapo.pt/" + id;
        assertTrue(ParserManager.getInstance().supportsUrl(page));

        JSONObject result = (JSONObject) fetch(page);

        assertEquals(0, ParserManager.getCode(result));
        JSONObject info = ParserManager.getInfo(result);
        assertEquals("SAPO", info.getString("host"));
        assertEquals("Golo do ano", info.getString("title"));
        // sapo:time 01:02:30 is 1×3600 + 2×60 + 30 = 3750 seconds.
        assertEquals(3750, info.getLong("duration"));
        assertEquals("https://media.test/golo.jpg", info.getString("thumbnail"));
        JSONObject video = info.getJSONArray("data").getJSONObject(0);
        assertEquals("https://media.test/golo.mp4", video.getString("url"));
        assertEquals("video", video.getString("type"));
        // Width and height are split from sapo:videoSize 640x360.
        assertEquals(640, video.getInt("width"));
        assertEquals(360, video.getInt("height"));
    }
}
