/*
 * Checks the Vuclip parser on pages registered with SiteServer. The first test uses a page with a
 * video tag and reads its title, duration, poster and stream. The second uses a page with only a
 * download link, plus a page with neither, which yields code -1. Each page is served before fetch
 * is called on its URL.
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
 * The Vuclip parser: a page with a video tag, and a page with only a download link.
 */
@RunWith(AppRunner.class)
public class VuclipParserTest {

    @Test
    public void videoTagPageGivesItsStream() throws Exception {
        String page = "http://m.vuclip.com/w?cid=12345";
        // The meta title ends in " - Vuclip", which the expected title drops. The clock 1:02:03 in
        // the small paragraph gives the duration.
        SiteServer.serve("m.vuclip.com", "/w?cid=12345", "<head><meta name=\"title\" content=\"Funny Cats - Vuclip\" />"
                + "</head><body><video width=\"100%\" height=\"100%\" poster=\"https://media.test/cats.jpg\" "
                + "src=\"https://media.test/cats.mp4?t=1\" controls></video><p class=\"small\">1:02:03<span>views</span></p>");
        assertTrue(ParserManager.getInstance().supportsUrl(page));

        // fetch returns the parse result, and getInfo takes its info object.
        JSONObject info = ParserManager.getInfo((JSONObject) fetch(page));

        assertEquals("Vuclip", info.getString("host"));
        assertEquals("Funny Cats", info.getString("title"));
        // 1:02:03 gives 1*3600 + 2*60 + 3 = 3723 seconds.
        assertEquals(3723, info.getLong("duration"));
        assertEquals("https://media.test/cats.jpg", info.getString("thumbnail"));
        JSONObject video = info.getJSONArray("data").getJSONObject(0);
        assertEquals("https://media.test/cats.mp4?t=1", video.getString("url"));
        // The format matches the stream file's extension, taken before the query string.
        assertEquals("mp4", video.getString("format"));
        assertEquals("video", video.getString("type"));
    }

    @Test
    public void linkPageGivesItsFileAndPageWithoutOneGivesNoResult() throws Exception {
        SiteServer.serve("m.vuclip.com", "/w?cid=777", "<title>Dog Show - Vuclip</title>"
                + "<a href=\"/w?cid=777&amp;p=1\"><img src=\"https://media.test/dog.jpg\"></a>"
                + "<p><span class=\"d\"><span>Dog Show (3:20)</span></span></p>"
                + "<a href=\"https://media.test/dog.3gp?a=1&amp;b=2\">Download</a>");
        // This page has neither a video tag nor a download link.
        SiteServer.serve("m.vuclip.com", "/w?cid=778", "<title>Gone - Vuclip</title><p>This video was removed</p>");

        JSONObject result = (JSONObject) fetch("http://m.vuclip.com/w?cid=777");
        JSONObject gone = (JSONObject) fetch("http://m.vuclip.com/w?cid=778");

        assertEquals(0, ParserManager.getCode(result));
        JSONObject info = ParserManager.getInfo(result);
        assertEquals("Dog Show", info.getString("title"));
        // The "(3:20)" in the title span gives 3*60 + 20 = 200 seconds.
        assertEquals(200, info.getLong("duration"));
        assertEquals("https://media.test/dog.jpg", info.getString("thumbnail"));
        JSONObject video = info.getJSONArray("data").getJSONObject(0);
        // The href's &amp; entities come back decoded as plain &.
        assertEquals("https://media.test/dog.3gp?a=1&b=2", video.getString("url"));
        assertEquals("3gp", video.getString("format"));
        // A page with nothing to parse gives code -1, while a parsed page gives 0.
        assertEquals(-1, ParserManager.getCode(gone));
    }
}
