/*
 * Each request is queued as a task on one static single-thread executor shared by all instances,
 * so a read sees every write queued before it. A task opens the database file, creating it and the
 * table if needed, runs one statement, closes the database and then posts the callback to the main
 * looper. Nothing stays open between tasks.
 */
package com.torremex.www.kasih.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.torremex.www.kasih.network.ApiCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * On-device key-value store, kept in an SQLite database file across restarts. Reads and writes run
 * one after another on a background thread, in the order they were asked for, whichever instance
 * asks; the callback, if not null, then runs on the main thread with the caller's requestCode.
 * url and token name the database file and its table (see network.ApiHelper).
 */
public class LocalDatabase {

    /**
     * Static and single-threaded: one queue for the whole process, which is what orders requests
     * across instances; this class never shuts the thread down.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Reads the value stored under key and hands it to callback.onSuccess; null when nothing is
     * stored under it.
     */
    public void loadData(final String key, final int requestCode, final ApiCallback callback,
                         final String url, final String token) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String value = null;
                SQLiteDatabase db = open(url, token);
                try {
                    // key is the primary key, so at most one row matches; with no row, value stays
                    // null.
                    Cursor cursor = db.rawQuery("SELECT value FROM " + token + " WHERE key = ?", new String[]{key});
                    try {
                        if (cursor.moveToFirst()) {
                            value = cursor.getString(0);
                        }
                    } finally {
                        // The finally blocks release the cursor and the database even when the
                        // query throws; an exception then ends the task and no callback is posted.
                        cursor.close();
                    }
                } finally {
                    db.close();
                }
                // A final copy so the anonymous Runnable can capture the value.
                final String result = value;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess(key, result, requestCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stores value under key, replacing what was there, then calls callback.onDataSaved.
     */
    public void saveData(final String key, final String value, final int requestCode,
                         final ApiCallback callback, final String url, final String token) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = open(url, token);
                try {
                    // INSERT OR REPLACE works on the key primary key: an existing row with this
                    // key is replaced, so each key holds one value; a null value is stored as SQL
                    // NULL and read back as null.
                    db.execSQL("INSERT OR REPLACE INTO " + token + " (key, value) VALUES (?, ?)", new Object[]{key, value});
                } finally {
                    db.close();
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onDataSaved(key, requestCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on the worker for every request, opening or creating the file at url and the table
     * named by token, so a new device needs no separate set-up step.
     */
    private static SQLiteDatabase open(String url, String token) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(url, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + token + " (key TEXT PRIMARY KEY, value TEXT)");
        return db;
    }
}
