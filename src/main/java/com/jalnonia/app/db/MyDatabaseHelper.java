/*
 * Opens the app's local SQLite database and creates the single post_draft table that stores
 * drafts. onCreate runs only when the database file does not yet exist, so a change to the table
 * definition reaches existing installs only through onUpgrade.
 */
package com.jalnonia.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：草稿箱表post_draft
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Column names are what the rest of the app must use in queries; AUTOINCREMENT means SQLite
     * never reuses the id of a deleted draft.
     */
    private static final String CREATE_POST_DRAFT = "create table post_draft ("
            + "id integer primary key autoincrement, "
            + "uid text, "
            + "title text, "
            + "content text, "
            + "add_time text, "
            + "postags text)";

    /**
     * The caller picks the file name and schema version; opening with a higher version than the
     * one stored triggers onUpgrade.
     */
    public MyDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_POST_DRAFT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
