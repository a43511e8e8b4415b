/*
 * Keeps the address-bar history as one delimited string in app preferences, opens typed text as a
 * URL or a video search, and lists up to eight home sites. saveHistory, getHistory and
 * clearHistory share the history_storage key and the ##!@!## separator.
 */
package com.welderio.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.welderio.R;
import com.welderio.activity.BrowserActivity;
import com.welderio.model.SiteItem;
import com.welderio.bus.AppUtils;
import com.welderio.dao.HomeDao;

import java.net.URLEncoder;
import java.util.List;

public class HistoryManager {

    private Context context;

    public HistoryManager(Context context) {
        this.context = context;
    }

    public List<SiteItem> getRecentSites() {
        List<SiteItem> recommends = HomeDao.listAtHome();
        // Nine or more sites are cut to the first eight, e.g. 12 gives 8; shorter lists pass
        // through.
        if (recommends.size() >= 9) {
            recommends = recommends.subList(0, 8);
        }

        return recommends;
    }

    public void openUrlOrSearch(String address) {
        if (address == null || address.equals("")) {
            Toast.makeText(context, R.string.empty_url, Toast.LENGTH_LONG).show();
        } else {
            address = address.trim();
            // The trimmed raw text is saved before it may become a search URL.
            saveHistory(address);

            if (!AppUtils.isUrl(address)) {
                try {
                    // Non-URL text becomes a video search query; e.g. "cat videos" is encoded as
                    // cat+videos.
                    address = String.format("https://www.google.com/search?tbm=vid&q=%s", URLEncoder.encode(address, "utf-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();

                    return;
                }
            }

            // The Context must be an Activity, since it is finished once the browser starts.
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.putExtra("url", address);
            context.startActivity(intent);

            ((Activity) context).finish();
        }
    }

    public void saveHistory(String key) {
        String history = AppUtils.getString(context, "history_storage", "");
        // An earlier entry equal to the key is removed and the key is then prepended, so the newest
        // entry comes first.
        StringBuilder entries = new StringBuilder(key);
        // Empty pieces are skipped, so an empty store yields just the key; e.g. stored b##!@!##a
        // with key a becomes a##!@!##b.
        for (String entry : history.split("##!@!##")) {
            if (!entry.equals("") && !entry.equals(key)) {
                entries.append("##!@!##").append(entry);
            }
        }
        AppUtils.putString(context, "history_storage", entries.toString());
    }

    public String[] getHistory() {
        // An empty store gives a one-element array holding an empty string.
        return AppUtils.getString(context, "history_storage", "").split("##!@!##");
    }

    public void clearHistory() {
        AppUtils.putString(context, "history_storage", "");
    }

}
