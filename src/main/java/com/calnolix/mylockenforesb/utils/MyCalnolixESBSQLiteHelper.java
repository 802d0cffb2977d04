/*
 * Creates and versions the app's local SQLite database. onCreate makes both tables the first time
 * the file is opened. onUpgrade drops both tables and recreates them, so any stored user and work
 * are lost whenever DATABASE_VERSION rises.
 */
package com.calnolix.mylockenforesb.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local database holding the tables user and work, with the columns UserDataSource and
 * WorkDataSource name.
 */
public class MyCalnolixESBSQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mycalnolixesb.db";
    private static final int DATABASE_VERSION = 1;

    public MyCalnolixESBSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table user (phone text, logged_in integer, user_profile integer)");
        // Flags are stored as integer columns; Utils writes lone as 1 for true and 0 for false,
        // and preinstall and postinstall are integers too.
        db.execSQL("create table work (id integer, mission text, ptw text, name text, lone integer, "
                + "wt integer, wts text, tableId integer, site text, preinstall integer, postinstall integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists user");
        db.execSQL("drop table if exists work");
        onCreate(db);
    }
}
