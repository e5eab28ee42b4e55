package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordDbHelper extends SQLiteOpenHelper {
    public static Integer DB_VERSION=1;
    public RecordDbHelper( Context context)
    {
        // Separate file from DatabaseHelper's selritec.DB. onUpgrade is empty, so a higher
        // DB_VERSION leaves the records table unchanged.
        super(context, "history.db", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite does not enforce the 200 length limit.
        db.execSQL("create table records(id integer primary key autoincrement,name varchar(200))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
