package com.welderio.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import zlc.season.rxdownload.entity.DownloadRecord;

/**
 * Records of the downloads DownloadService runs (url, save path, flag), kept in the app's SQLite
 * database so a status can be answered when no task is live.
 */
public class DownloadManager {
    private static final String DB_NAME = "welderio.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE = "download_record";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_SAVE_PATH = "save_path";
    private static final String COLUMN_FLAG = "flag";

    /**
     * Flag of a record just saved: waiting.
     */
    private static final int FLAG_WAITING = 9991;

    private static volatile DownloadManager instance;

    private final DbHelper helper;
    private SQLiteDatabase database;

    private DownloadManager(Context context) {
        helper = new DbHelper(context.getApplicationContext());
    }

    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(context);
                }
            }
        }
        return instance;
    }

    public synchronized void open() {
        if (database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
    }

    public synchronized void close() {
        helper.close();
        database = null;
    }

    private synchronized SQLiteDatabase getDatabase() {
        open();
        return database;
    }

    /**
     * Stores url with its save path as a waiting download, replacing an earlier record of url.
     */
    public void saveRecord(String url, String savePath) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_URL, url);
        values.put(COLUMN_SAVE_PATH, savePath);
        values.put(COLUMN_FLAG, FLAG_WAITING);
        getDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateFlag(String url, int flag) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_FLAG, flag);
        getDatabase().update(TABLE, values, COLUMN_URL + "=?", new String[]{url});
    }

    /**
     * The stored record of url, or null when there is none.
     */
    public DownloadRecord getRecord(String url) {
        Cursor cursor = getDatabase().query(TABLE, new String[]{COLUMN_SAVE_PATH, COLUMN_FLAG},
                COLUMN_URL + "=?", new String[]{url}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                DownloadRecord record = new DownloadRecord();
                record.setSavePath(cursor.getString(0));
                record.setFlag(cursor.getInt(1));
                return record;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public void deleteRecord(String url) {
        getDatabase().delete(TABLE, COLUMN_URL + "=?", new String[]{url});
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + COLUMN_URL + " TEXT PRIMARY KEY, "
                    + COLUMN_SAVE_PATH + " TEXT, "
                    + COLUMN_FLAG + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
