/*
 * Keeps the post list in one SQLite table keyed by name, with a display count per row. MSE
 * replaces the whole list after each refresh, and MA adds one to each shown post. getTopEntries
 * reads every row, attaches each name's image path and passes the list to WeightedSampler for
 * selection. One process-wide instance is shared through getInstance.
 */
package com.milelia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milelia.util.StorageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 포스트 DB (이름, 노출 카운트)
 */
public class DbAccess extends SQLiteOpenHelper {
    /**
     * Created lazily once, and later getInstance calls reuse it whatever context they pass.
     */
    private static DbAccess instance;
    private final Context context;

    private DbAccess(Context context) {
        super(context, "milelia.db", null, 1);
        this.context = context;
    }

    public static synchronized DbAccess getInstance(Context context) {
        // Holding the application context rather than the caller's keeps the singleton from
        // holding an activity.
        if (instance == null) instance = new DbAccess(context.getApplicationContext());
        return instance;
    }

    public static String equals(String text, int id) {
        return text + id;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE posts (name TEXT PRIMARY KEY, count INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // 포스트 수
    public long getPostCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "posts");
    }

    // 노출이 적은 포스트를 우선으로 n 개 (0: 전부)
    public ArrayList<CacheEntry> getTopEntries(int n) {
        ArrayList<CacheEntry> list = new ArrayList<>();
        // Reads every row with no ordering, and WeightedSampler chooses from the list using n.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name, count FROM posts", null)) {
            while (c.moveToNext()) {
                list.add(new CacheEntry(c.getString(0), StorageUtil.imageFile(context, c.getString(0)).getPath(), c.getInt(1)));
            }
        }
        return WeightedSampler.weightedSample(list, n);
    }

    public void replacePosts(List<String> names) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting inside the transaction drops posts missing from the new list and restarts
            // every count at 0. If an insert throws, the transaction is not marked successful, so
            // the old rows stay.
            db.delete("posts", null, null);
            // INSERT OR REPLACE folds duplicate names into one row instead of failing on the
            // primary key.
            for (String name : names) db.execSQL("INSERT OR REPLACE INTO posts (name) VALUES (?)", new Object[] { name });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void addDisplayCount(String... names) {
        // A name with no row is skipped without error, and a name passed twice is counted twice.
        // Each update runs as its own statement, outside any transaction.
        for (String name : names) getWritableDatabase().execSQL("UPDATE posts SET count = count + 1 WHERE name = ?", new Object[] { name });
    }
}
