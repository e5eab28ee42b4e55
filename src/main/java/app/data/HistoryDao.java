/*
 * Works on the database from DatabaseHelper to insert, delete, rename and list subject/description
 * rows in whatever table is named by the caller, such as history or favorite. open() must run
 * first, because it creates the helper and fills the database field that every other method uses.
 * Rows are matched by their exact subject and description pair.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class HistoryDao {

    public Context context;
    public DatabaseHelper dbHelper;
    public SQLiteDatabase database;

    public HistoryDao(Context context) {
        this.context = context;
    }

    public HistoryDao open() {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Looks for a row with the same pair first and returns without writing if one exists, so
     * repeated calls with one pair add a single row. New rows store the current time in
     * created_at, which getRecords sorts on.
     */
    public void insertIfAbsent(String tableName, String name, String description) {
        boolean exists = false;
        String where = "subject = ? and description = ?";
        String[] args = {name, description};
        String[] attrs = new String[]{"_id", "subject", "description"};
        Cursor cursor = database.query(tableName, attrs, where, args, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            exists = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        if (exists) return;//若已经存在，则不插入
        ContentValues cv = new ContentValues();
        cv.put("subject", name);
        cv.put("description", description);
        cv.put("created_at", System.currentTimeMillis());
        database.insert(tableName, null, cv);
    }

    /**
     * Removes only the first matching row, by its _id. Other rows with the same pair stay.
     */
    public void deleteRecord(String tableName, String name, String website) {
        String where = "subject = ? and description = ?";
        String[] args = {name, website};
        String[] attrs = new String[]{"_id", "subject", "description"};
        Cursor result = database.query(tableName, attrs, where, args, null, null, null);
        if (result != null) {
            result.moveToFirst();
        }
        if (result != null && result.getCount() > 0) {
            long id = result.getLong(result.getColumnIndex("_id"));
            database.delete(tableName, "_id=" + id, null);
        }
        if (result != null) {
            result.close();
        }
    }

    /**
     * Changes every row matching the old pair and returns how many changed. It does not check
     * whether the new pair already exists.
     */
    public int updateRecord(String tableName, String oldName, String oldWebsite, String newName, String newWebsite) {
        ContentValues cv = new ContentValues();
        cv.put("subject", newName);
        cv.put("description", newWebsite);
        String where = "subject = ? and description = ?";
        String[] args = {oldName, oldWebsite};
        return database.update(tableName, cv, where, args);
    }

    /**
     * Newest first by created_at. The returned Cursor stays open, and the caller owns it.
     */
    public Cursor getRecords(String tableName) {
        String[] attrs = new String[]{"_id", "subject", "description"};
        return database.query(tableName, attrs, null, null, null, null, "created_at desc");

    }

}
