/*
 * Keeps a process-wide store of key-name to video-path pairs in the ar_config table of a local
 * SQLite database, which it opens through MyDataBaseHelper. init must run before any other call,
 * because it creates the helper that every query and write method needs. When the helper is null,
 * those methods log an error and return null, -1, an empty list or nothing. Each write, each count
 * and each path lookup gets a database from the helper, runs one statement and closes it. release
 * drops the helper, so later calls only log until init runs again.
 */
package com.drasarex.sdk.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.drasarex.sdk.entry.HiARKeyItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存图片
 */
public class DBUtil {

    /**
     * Created when the class loads, so getInstance always returns this same object.
     */
    private static final DBUtil ourInstance = new DBUtil();

    public static synchronized DBUtil getInstance() {
        return ourInstance;
    }

    private DBUtil() {
    }

    private Context mContext;
    private MyDataBaseHelper dbHelper;

    public void init(Context mContext) {
        this.mContext = mContext;
        // The helper is built only on the first init; a later init replaces the stored context but
        // keeps the existing helper, which still holds its original context.
        if (dbHelper == null)
            dbHelper = new MyDataBaseHelper(mContext, MyDataBaseHelper.DB_NAME);
    }

    public void insertImage(String keyname, String videopath) {

        // A null key or path inserts nothing; inserting an existing key adds another row, since
        // the table puts no uniqueness on keyName.
        if (keyname == null || videopath == null) return;
        if (dbHelper != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("insert into ar_config (keyName,videoPath) values(?,?)", new Object[]{keyname, videopath});
            db.close();
        } else
            Log.e("DBUtil", "insertImage: dbHelper is null");

    }

    public void deleteImage(List<String> keynames) {
        // A null or empty list returns early; otherwise the loop would leave a where clause with
        // no condition.
        if (keynames == null || keynames.size() <= 0) return;
        if (dbHelper != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            boolean first = true;
            // Adds one placeholder per name, joined by or, and the list supplies the bound values
            // in the same order; for example, two names give "keyName = ? or keyName = ?".
            StringBuilder sb = new StringBuilder("delete from ar_config where ");
            for (String name : keynames) {
                if (first) {
                    first = false;
                    sb.append("keyName = ?");
                } else {
                    sb.append(" or keyName = ?");
                }
            }

            db.execSQL(sb.toString(), keynames.toArray());
            db.close();
        } else
            Log.e("DBUtil", "deleteImage: dbHelper is null");

    }

    public String qureyVideoPathByKeyName(String keyname) {
        String path = null;
        if (keyname != null) {
            if (dbHelper != null) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor cursor = db.rawQuery("select videoPath from ar_config where keyName = ?", new String[]{keyname});
                cursor.moveToFirst();
                // With no matching row, getCount is 0 and path stays null; if a key has several
                // rows, only the first row's path is returned.
                if (cursor.getCount() > 0 && !cursor.isNull(0)) {
                    path = cursor.getString(0);
                }
                cursor.close();
                db.close();
            } else
                Log.e("DBUtil", "qureyVideoPathByKeyName: dbHelper is null");

        }
        return path;
    }


    public void update(String keyname, String videoPath) {
        if (keyname != null && videoPath != null) {
            if (dbHelper != null) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Changes every row with this key; a key that has no row is not inserted.
                db.execSQL("update ar_config set videoPath = ? where keyName = ?", new Object[]{videoPath, keyname});
                db.close();
            } else
                Log.e("DBUtil", "updata: dbHelper is null");
        }

    }

    public int queryCount() {
        // -1 marks a missing helper, so callers can tell it apart from 0 for an empty table.
        int count = -1;
        if (dbHelper != null) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from ar_config", null);
            count = cursor.getCount();
            cursor.close();
            db.close();
        } else
            Log.e("DBUtil", "queryCount: dbHelper is null");

        return count;
    }

    public List<HiARKeyItem> queryAllHiarItem() {
        List<HiARKeyItem> hiarKeyItems = new ArrayList<>();
        if (dbHelper != null) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from ar_config", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Columns are found by name, so the id column returned by select * is ignored.
                    String keyname = cursor.getString(cursor.getColumnIndex(MyDataBaseHelper.TABLE_FIELD_KEY_NAME));
                    String videopath = cursor.getString(cursor.getColumnIndex(MyDataBaseHelper.TABLE_FIELD_VIDEO_PATH));
                    hiarKeyItems.add(new HiARKeyItem(keyname, videopath));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }else {
            Log.e("DBUtil", "queryCount: dbHelper is null");
        }
        return hiarKeyItems;
    }

    public void deleteAll() {
        if (dbHelper != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from ar_config");
            db.close();
        }else {
            Log.e("DBUtil", "deleteAll: dbHelper is null");
        }
    }

    public void release() {
        // Only clears the reference; nothing is closed here, and a new init must run before any
        // other call takes effect.
        dbHelper = null;
    }

}
