/*
 * Stores site entries parsed from a JSON array and reads back the ones flagged atHome, ordered by
 * rank ascending.
 */
package com.welderio.dao;

import com.welderio.download.AppInitializer;
import com.welderio.model.SiteItem;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeDao {
    public static List<SiteItem> listAtHome() {
        RealmResults items = AppInitializer.getRealm().where(SiteItem.class).equalTo("atHome", true)
                .findAllSorted("rank");
        return items != null ? new ArrayList<>(items.subList(0, items.size())) : new ArrayList<SiteItem>();
    }

    /**
     * Each array element is written in its own transaction through createOrUpdateObjectFromJson,
     * so a later bad element leaves earlier ones saved; any parse or write error is printed and
     * returns false. Example: in a three-element array whose second element lacks id, the first is
     * saved, getInt then throws, and false is returned.
     */
    public static boolean saveFromJson(String data) {
        boolean success = true;
        try {
            final Realm realm = AppInitializer.getRealm();
            JSONArray array = new JSONArray (data);
            for (int i = 0; i < array.length(); i ++) {
                final JSONObject item = array.getJSONObject(i);
                SiteItem site = realm.where(SiteItem.class).equalTo("id", item.getInt("id")).findFirst();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.createOrUpdateObjectFromJson(SiteItem.class, item);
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
