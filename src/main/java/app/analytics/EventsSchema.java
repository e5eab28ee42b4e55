/*
 * SQL text for the three TableType tables, which share one layout: an autoincrement _id that gives
 * upload order and the key for deletion, the JSON record as text, and the insert time. Each table
 * also gets an index on created_at.
 */
package app.analytics;

/**
 * SQL for the tables named by TableType. Every row keeps one JSON record and its creation time.
 */
public class EventsSchema {

    /**
     * With AUTOINCREMENT, SQLite does not reuse the id of a deleted row, so ids keep rising across
     * uploads.
     */
    public static final String createEvents = "CREATE TABLE " + TableType.EVENTS.tableName
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL, created_at INTEGER NOT NULL);";
    public static final String createPeople = "CREATE TABLE " + TableType.PEOPLE.tableName
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL, created_at INTEGER NOT NULL);";
    public static final String createActions = "CREATE TABLE " + TableType.ACTION.tableName
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL, created_at INTEGER NOT NULL);";

    /**
     * IF NOT EXISTS lets the index statements run again without an error.
     */
    public static final String createEventsIndex = "CREATE INDEX IF NOT EXISTS events_time_idx ON "
            + TableType.EVENTS.tableName + " (created_at);";
    public static final String createPeopleIndex = "CREATE INDEX IF NOT EXISTS people_time_idx ON "
            + TableType.PEOPLE.tableName + " (created_at);";
    public static final String createActionsIndex = "CREATE INDEX IF NOT EXISTS actions_time_idx ON "
            + TableType.ACTION.tableName + " (created_at);";
}
