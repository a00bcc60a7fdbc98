/*
 * Keeps one static SQLite handle to sets.db and runs raw SQL through it; init must be called
 * before open, execute or executeBind, which all use that handle.
 */
package com.solroren.sw.general;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class DbSettingBase {
    private static SQLiteDatabase db;

    public static synchronized void init(Context context) {
        File dbFile = context.getDatabasePath("sets.db");
        dbFile.getParentFile().mkdirs();

        db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

        // Version 0 means a new file: create syncTasks once and stamp version 1 so later init
        // calls skip this.
        if (db.getVersion() == 0) {
            execute("CREATE TABLE IF NOT EXISTS syncTasks(taskId TEXT(255) NOT NULL,category TEXT(255) NOT NULL,priority INTEGER NOT NULL,attempt INT NOT NULL,errorTag TEXT(255) NULL,error BLOB NULL,state BLOB NULL)");
            db.setVersion(1);
        }
    }

    public static Cursor open(String sql) {
        return db.rawQuery(sql, new String[0]);
    }

    public static void execute(String sql) {
        db.execSQL(sql);
    }

    public static void executeBind(String sql, Object[] args) {
        db.execSQL(sql, args);
    }
}
