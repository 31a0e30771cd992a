package com.drasarex.sdk.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDataBaseHelper extends SQLiteOpenHelper {

    protected static final String DB_NAME = "AR.DB";
    protected static final String TABLE_NAME = "ar_config";
    protected static final String TABLE_FIELD_KEY_NAME = "keyName";
    protected static final String TABLE_FIELD_VIDEO_PATH = "videoPath";

    private Context mContext;

    /**
     * 使用数据库版本号 1。
     *
     * @param context - 应用程序上下文。
     * @param name    - 数据库名。
     */
    public MyDataBaseHelper(Context context, String name) {
        this(context, name, 1);
    }

    /**
     * @param context - 应用程序上下文。
     * @param name    - 数据库名。
     * @param version - 数据库版本号。
     */
    public MyDataBaseHelper(Context context, String name, int version) {
        this(context, name, null, version, null);
    }

    /**
     * @param context - 应用程序上下文。
     * @param name    - 数据库名。
     * @param factory - 数据库游标类。
     * @param version - 数据库版本号。
     */
    public MyDataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this(context, name, factory, version, null);
    }

    /**
     * {@link SQLiteOpenHelper#SQLiteOpenHelper(Context, String, SQLiteDatabase.CursorFactory, int, DatabaseErrorHandler)}
     * 五个参数的构造函数。
     *
     * @param context      - 应用程序上下文。
     * @param name         - 数据库名。
     * @param factory      - 数据库游标类。
     * @param version      - 数据库版本号。
     * @param errorHandler - 当操作数据库时在遇到一个错误时调用。
     */
    public MyDataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + " (id integer primary key autoincrement," + TABLE_FIELD_KEY_NAME + " text," + TABLE_FIELD_VIDEO_PATH + " text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
