package com.welderio.dao;

import com.welderio.download.AppInitializer;
import com.welderio.model.SiteItem;

import io.realm.k;
import io.realm.s;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeDao {
    /**
     * Queries sites with atHome true, using rank. The result is copied into a plain list, which is
     * empty when the result is null.
     */
    public static List<SiteItem> listAtHome() {
        s items = AppInitializer.getRealm().a(SiteItem.class).a("atHome", Boolean.valueOf(true))
                .b("rank");
        return items != null ? new ArrayList<>(items.subList(0, items.size())) : new ArrayList<SiteItem>();
    }

    /**
     * Expects a JSON array of objects that each have an integer id. A malformed array, or an
     * element without such an id, ends the loop and returns false.
     */
    public static boolean saveFromJson(String data) {
        boolean success = true;
        try {
            final k realm = AppInitializer.getRealm();
            JSONArray array = new JSONArray (data);
            for (int i = 0; i < array.length(); i ++) {
                final JSONObject item = array.getJSONObject(i);
                // getInt throws when id is missing or not a number, which stops the loop.
                SiteItem site = realm.a(SiteItem.class).a("id", item.getInt("id")).c();
                realm.a(new k.a() {
                    @Override
                    public void a(k realm1) {
                        realm1.a(SiteItem.class, item);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }
}
