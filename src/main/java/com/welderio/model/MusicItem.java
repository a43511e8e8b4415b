/*
 * Stores the details of one music file in Realm as a row keyed by its path, with plain getters and
 * setters over its fields. The no-argument constructor is the one Realm uses to make instances,
 * and the copy constructor builds a new item holding the same eleven field values as another.
 */
package com.welderio.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A music file on the device, kept by its path.
 */
public class MusicItem extends RealmObject {
    /**
     * The path is the primary key, so Realm keeps at most one row per path value.
     */
    @PrimaryKey
    private String path;
    private String title;
    private String artist;
    private long date;
    private long albumId;
    // A MIME type such as audio/mpeg, or the bare format of a download such as mp3
    private String mimeType;
    private long size;
    // In seconds
    private long duration;
    private int mediaId;
    // Album art: a local image path or an http url
    private String cover;
    private String website;

    /**
     * Realm needs a public constructor with no arguments to create instances when it reads rows.
     */
    public MusicItem() {
    }

    /**
     * Copies every field, cover and website included, from the given item; a null item throws
     * NullPointerException at the first field read.
     */
    public MusicItem(MusicItem item) {
        this.path = item.path;
        this.title = item.title;
        this.artist = item.artist;
        this.date = item.date;
        this.albumId = item.albumId;
        this.mimeType = item.mimeType;
        this.size = item.size;
        this.duration = item.duration;
        this.mediaId = item.mediaId;
        this.cover = item.cover;
        this.website = item.website;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * Gives the same value as getCover, so the item's thumbnail is its album art, which may be a
     * local image path or an http url.
     */
    public String getThumbnail() {
        return cover;
    }

    public String getWebsite() {
        return website;
    }
}
