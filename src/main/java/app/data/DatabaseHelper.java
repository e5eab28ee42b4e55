/*
 * SQLiteOpenHelper for the selritec.DB file at schema version 1. It creates two tables with
 * identical columns, history and favorite, which HistoryDao reads and writes by table name.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 维护一个数据库
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "selritec.DB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "create table history(_id INTEGER PRIMARY KEY AUTOINCREMENT, created_at INTEGER NOT NULL, subject TEXT NOT NULL, description TEXT);");
        db.execSQL(
                "create table favorite(_id INTEGER PRIMARY KEY AUTOINCREMENT, created_at INTEGER NOT NULL, subject TEXT NOT NULL, description TEXT);");

    }

    /**
     * Any version change drops both tables and recreates them empty, so every stored row is lost
     * on upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS history");
        db.execSQL("DROP TABLE IF EXISTS favorite");
        onCreate(db);
    }
}
