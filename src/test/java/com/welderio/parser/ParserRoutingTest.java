/*
 * Checks ParserManager.supportsUrl against urls from each supported site and against urls it must
 * refuse, then follows one refused url through fetch. The refused list shows that routing depends
 * on both host and path: a localhost url with an Instagram post path is refused, and so are site
 * urls that are not single videos (explore, channels, artist pages). The fetch part checks that an
 * unsupported url reaches the subscriber as a single error and leaves no stored result.
 */
package com.welderio.parser;

import com.welderio.AppRunner;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ParserManager routes a url by its site's name to the one parser that reads it, and
 * a url no parser reads gets an error (the parse sheet then closes with its toast).
 */
@RunWith(AppRunner.class)
public class ParserRoutingTest {

    @Test
    public void routesSupportedUrlsAndNothingElse() throws Exception {
        ParserManager manager = ParserManager.getInstance();
        String[] supported = {
                "https://www.instagram.com/p/BXyZ1234abc/",
                "https://vimeo.com/212345678",
                "https://twitter.com/nasa/status/912345678901234567",
                "https://www.twitter.com/nasa/status/912345678901234567/video/1",
                "https://mobile.twitter.com/nasa/status/912345678901234567",
                "https://www.dailymotion.com/video/x6abcde",
                "https://www.liveleak.com/view?i=a1b_1512345678",
                "https://www.vevo.com/watch/aurora/running-with-the-wolves/GBUM71500001",
                "https://soundcloud.com/aurora/running-with-the-wolves",
                "https://www.aol.com/video/channel/news/5a1b2c3d4e5f6a7b8c9d0e1f",
                "https://m.vuclip.com/w?cid=1234567",
                "https://videos.sapo.pt/AbCdEfGhIjKlMnOpQrSt",
                "https://www.facebook.com/nasa/videos/1234567890/"};
        for (String url : supported) {
            // The url is passed as the assertion message, so a failure names the url that broke.
            assertTrue(url, manager.supportsUrl(url));
        }
        String[] unsupported = {
                "https://www.instagram.com/explore/",
                "https://vimeo.com/channels/staffpicks",
                "https://www.vevo.com/artist/aurora",
                "https://www.youtube.com/watch?v=abc",
                "https://localhost/p/BXyZ1234abc/",
                "not a url"};
        for (String url : unsupported) {
            assertFalse(url, manager.supportsUrl(url));
        }

        // Collects every callback in arrival order, so the count below also proves that
        // onCompleted and onNext never ran.
        final List<Object> events = new ArrayList<>();
        manager.fetch("https://www.youtube.com/watch?v=abc", new Subscriber<JSONObject>() {
            @Override
            public void onCompleted() {
                events.add("completed");
            }

            @Override
            public void onError(Throwable e) {
                events.add(e);
            }

            @Override
            public void onNext(JSONObject result) {
                events.add(result);
            }
        });
        // Runs what fetch posted to the main looper before the callbacks are counted.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof Throwable);
        // The failed fetch stores no result and leaves the manager not ready.
        assertNull(manager.getResult());
        assertFalse(manager.isReady());
    }
}
