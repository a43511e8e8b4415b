/*
 * Holds one download as a Realm record keyed by id: where the media comes from, what kind it is,
 * where it is saved and how many bytes have arrived. Several accessors share one field: type backs
 * getType, getMediaType, setType, setMediaType and setCategory, and getFilePath, getSavePath and
 * getPath all join savePath and saveName. The copy constructor builds a new, unsaved instance
 * holding the same values as its source.
 */
package com.welderio.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One download record. The parse sheet also uses unsaved instances for its rows, header rows
 * included (itemType "spliter").
 */
public class DownloadTask extends RealmObject {
    /**
     * Instances made with the no-argument constructor start at 0, so each record needs its own id
     * before saving; Realm either rejects or overwrites a second object with the same key,
     * depending on how it is written.
     */
    @PrimaryKey
    private long id;
    private String url;
    private String audioUrl;
    // Media type: video, audio, image or apk
    private String type;
    private String itemType;
    private String format;
    private int width;
    private int height;
    private String title;
    private String host;
    private String thumbnail;
    private long duration;
    private String originalUrl;
    // Size in bytes. Below -1 until it is known: the parse sheet shows "..." meanwhile
    private long size = -2;
    // Folder with its trailing slash, and the file name in it
    private String savePath;
    private String saveName;
    private int status;
    private String mimeType;
    private String displayName;
    private long downloadedBytes;
    // A record is new until it is played
    private boolean isNew = true;
    private long mediaId;
    private String artist;
    private long date;
    private long albumId;

    /**
     * Realm needs a public constructor with no arguments to create the objects it reads back.
     */
    public DownloadTask() {
    }

    /**
     * Copies every field, the id included, so writing the copy to Realm targets the same primary
     * key as its source instead of adding a new record.
     */
    public DownloadTask(DownloadTask task) {
        this.id = task.id;
        this.url = task.url;
        this.audioUrl = task.audioUrl;
        this.type = task.type;
        this.itemType = task.itemType;
        this.format = task.format;
        this.width = task.width;
        this.height = task.height;
        this.title = task.title;
        this.host = task.host;
        this.thumbnail = task.thumbnail;
        this.duration = task.duration;
        this.originalUrl = task.originalUrl;
        // A negative size is copied as is, so an unknown size stays unknown in the copy.
        this.size = task.size;
        this.savePath = task.savePath;
        this.saveName = task.saveName;
        this.status = task.status;
        this.mimeType = task.mimeType;
        this.displayName = task.displayName;
        this.downloadedBytes = task.downloadedBytes;
        // Copied explicitly so the copy keeps its source's flag instead of falling back to the
        // default of true.
        this.isNew = task.isNew;
        this.mediaId = task.mediaId;
        this.artist = task.artist;
        this.date = task.date;
        this.albumId = task.albumId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Reads the same field as getType, so a value from setType, setMediaType or setCategory shows
     * up here, whichever was called last.
     */
    public String getMediaType() {
        return type;
    }

    public void setMediaType(String mediaType) {
        this.type = mediaType;
    }

    /**
     * Overwrites the media type itself; no separate category is stored.
     */
    public void setCategory(String category) {
        this.type = category;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the host field set by setHost.
     */
    public String getSource() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Returns the thumbnail field set by setThumbnail.
     */
    public String getThumbnailUrl() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Returns originalUrl, the value given to setOriginalUrl.
     */
    public String getPageUrl() {
        return originalUrl;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * The folder, with its trailing slash.
     */
    public String getSaveDir() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getFileName() {
        return saveName;
    }

    public void setFileName(String fileName) {
        this.saveName = fileName;
    }

    /**
     * The full path of the file: folder and file name. Empty while neither is known.
     */
    public String getFilePath() {
        // The two parts are joined with no separator added, so "/storage/Download/" and "clip.mp4"
        // give "/storage/Download/clip.mp4", while a folder without its trailing slash would run
        // into the name; with only the folder set the result is the folder alone.
        return (savePath == null ? "" : savePath) + (saveName == null ? "" : saveName);
    }

    /**
     * Returns the full path, not the folder passed to setSavePath; getSaveDir returns that folder.
     */
    public String getSavePath() {
        return getFilePath();
    }

    /**
     * Same result as getFilePath and getSavePath.
     */
    public String getPath() {
        return getFilePath();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * No getter for this count appears here, so it is only written through this setter.
     */
    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public long getMediaId() {
        return mediaId;
    }

    public String getArtist() {
        return artist;
    }

    public long getDate() {
        return date;
    }

    public long getAlbumId() {
        return albumId;
    }
}
