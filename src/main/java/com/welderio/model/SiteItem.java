package com.welderio.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A site of the home grid. Filled from the home data file: id, title, url, iconName, type,
 * actionType (1000 opens the website), atHome and rank.
 */
public class SiteItem extends RealmObject {
    @PrimaryKey
    private int id;
    private String title;
    private String url;
    private String iconName;
    // 1002 marks a native ad entry
    private int type;
    private int actionType;
    private boolean atHome;
    private int rank;
    // The native ad of an ad entry; not stored
    private transient Object ad;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getIconName() {
        return iconName;
    }

    public int getType() {
        return type;
    }

    public int getActionType() {
        return actionType;
    }

    public Object getAd() {
        return ad;
    }
}
