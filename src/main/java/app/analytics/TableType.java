/*
 * Maps each stored table kind to its SQLite table name, as used by EventsDbHelper.
 */
package app.analytics;

public enum TableType {
    EVENTS("events"),
    PEOPLE("people"),
    ACTION("actions");

    TableType(String tableName) {
        this.tableName = tableName;
    }

    final public String tableName;

}
