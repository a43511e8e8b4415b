/*
 * Checks the SoundCloud parser. A track page url goes to the API's resolve.json with a client_id
 * parameter, and the resolved track id 4711 selects the streams endpoint. Its http_mp3_128_url
 * becomes the one audio item.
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
 * The SoundCloud parser: a track page resolved through the API into one audio item (its mp3 stream,
 * whatever the upload's format).
 */
@RunWith(AppRunner.class)
public class SoundCloudParserTest {

    @Test
    public void trackPageGivesItsMp3() throws Exception {
        String page = "https://soundcloud.com/night-band/night-song";
        // The resolve path is registered with the page url embedded unencoded in its url
        // parameter.
        SiteServer.serve("api.soundcloud.com", "/resolve.json?url=" + page + "&client_id=YOUR_SOUNDCLOUD_CLIENT_ID",
                "{\"id\":4711,\"duration\":215300,\"title\":\"Night Song\","
                        + "\"artwork_url\":\"https://media.test/night.jpg\",\"original_format\":\"wav\"}");
        // original_format is wav, yet the single item is expected to be the mp3 stream.
        SiteServer.serve("api.soundcloud.com", "/i1/tracks/4711/streams",
                "{\"http_mp3_128_url\":\"https://media.test/night.mp3\"}");
        assertTrue(ParserManager.getInstance().supportsUrl(page));

        JSONObject result = (JSONObject) fetch(page);

        assertEquals(0, ParserManager.getCode(result));
        JSONObject info = ParserManager.getInfo(result);
        assertEquals("SoundCloud", info.getString("host"));
        assertEquals("Night Song", info.getString("title"));
        // The API gives duration in milliseconds: 215300 ms becomes 215, with the fraction
        // dropped.
        assertEquals(215, info.getLong("duration"));
        assertEquals("https://media.test/night.jpg", info.getString("thumbnail"));
        assertEquals(1, info.getJSONArray("data").length());
        JSONObject audio = info.getJSONArray("data").getJSONObject(0);
        assertEquals("audio", audio.getString("type"));
        assertEquals("mp3", audio.getString("format"));
        assertEquals("https://media.test/night.mp3", audio.getString("url"));
    }
}
