/*
 * Manages the events SQLite database, which holds the events, people and actions tables and their
 * indexes. onCreate builds the schema from the EventsSchema statements. onUpgrade drops the three
 * tables by their TableType names and rebuilds them, so every stored row is lost on a version
 * change. deleteDatabase closes the helper and removes the file resolved from the same name.
 */
package app.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import common.util.AppUtils;

public class EventsDbHelper extends SQLiteOpenHelper {

    public EventsDbHelper(Context context, String name) {
        super(context, name, null, EVENTS_DB_VERSION);
        databaseFile = context.getDatabasePath(name);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AppUtils.log("appcam", "Creating a new events DB");
        db.execSQL(EventsSchema.createEvents);
        db.execSQL(EventsSchema.createPeople);
        db.execSQL(EventsSchema.createActions);
        db.execSQL(EventsSchema.createEventsIndex);
        db.execSQL(EventsSchema.createPeopleIndex);
        db.execSQL(EventsSchema.createActionsIndex);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppUtils.log("appcam", "Upgrading app, replacing events DB");
        // oldVersion and newVersion are not inspected, so every upgrade discards all data.
        db.execSQL("DROP TABLE IF EXISTS " + TableType.EVENTS.tableName);
        db.execSQL("DROP TABLE IF EXISTS " + TableType.PEOPLE.tableName);
        db.execSQL("DROP TABLE IF EXISTS " + TableType.ACTION.tableName);

        db.execSQL(EventsSchema.createEvents);
        db.execSQL(EventsSchema.createPeople);
        db.execSQL(EventsSchema.createActions);
        db.execSQL(EventsSchema.createEventsIndex);
        db.execSQL(EventsSchema.createPeopleIndex);
        db.execSQL(EventsSchema.createActionsIndex);
    }


    public void deleteDatabase() {
        // Closing first releases the open connection before the file is removed. The result of
        // delete() is not checked.
        close();
        databaseFile.delete();
    }

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which wipes
     * them.
     */
    private static final int EVENTS_DB_VERSION = 5;
    public final File databaseFile;
}
