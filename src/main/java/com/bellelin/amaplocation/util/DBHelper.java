/*
 * Opens the SQLite database with the name and version the caller gives, and creates the single
 * alocation table the first time the file is made.
 */
package com.bellelin.amaplocation.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 定位记录数据库，表 alocation 的列序即 querySql 按下标读取的顺序
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Twenty columns, with id nineteenth rather than first, so positional readers find it at index
     * 18. "if not exists" keeps a repeated run of the statement harmless.
     */
    private static final String CREATE_ALOCATION = "create table if not exists alocation ("
            + "latitude REAL, longitude REAL, createTime TEXT, locationType REAL, address TEXT, "
            + "country TEXT, province TEXT, city TEXT, district TEXT, street TEXT, streetNum TEXT, "
            + "cityCode TEXT, adCode TEXT, aoiName TEXT, floor TEXT, accuracy REAL, speed REAL, "
            + "bearing REAL, id INTEGER PRIMARY KEY AUTOINCREMENT, distance REAL)";

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_ALOCATION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
