package com.welderio.download;

import com.welderio.parser.ParserManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Home site list and the check whether a page is one the parsers handle.
 */
public class MediaChecker {

    /**
     * The home sites as a JSON array, read from assets/sites.json through the context kept by
     * AppInitializer. Null when the file cannot be read.
     */
    public static String getData() {
        try {
            InputStream in = AppInitializer.getContext().getAssets().open("sites.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isMediaUrl(String url) {
        return ParserManager.getInstance().supportsUrl(url);
    }
}
