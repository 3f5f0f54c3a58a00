/*
 * Caches people profiles in a local SQLite table, with each row tagged by a type string such as
 * follower or following. DatabaseHelper creates the table when the database is first opened. After
 * that, open() keeps one writable database that every query and write uses. Reads either return a
 * raw Cursor or map rows into ApiProfile lists through getPeopleFromCursor, which closes the
 * cursor. syncPeople upserts a whole list inside one transaction, keyed by server id and type,
 * while insertPeople adds rows without checking for existing ones.
 */
package callavel.ru.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import callavel.ru.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Single app-wide owner of the local "callavel" database; callers must call open() before any query
 * or write, since every query uses mSQLiteDatabase directly.
 */
@SuppressWarnings("ALL")
public class ApiDataManager {
    /**
     * Created on the first getInstance call and reused for every call after that.
     */
    private static ApiDataManager mInstance = null;
    /**
     * Null until open() runs, and every query and write method dereferences it.
     */
    private SQLiteDatabase mSQLiteDatabase;
    private final String mDBName = "callavel";
    private final String mPeopleTable = "People";
    /**
     * _id is the local row key, while server_id together with item_type is the pair syncPeople
     * matches on. So the same server person can have one row as a follower and another as a
     * following.
     */
    private final String mCreatePeopleQuery = "CREATE TABLE IF NOT EXISTS " + mPeopleTable + "( _id integer primary key autoincrement, server_id integer, item_type text," +
            "name text," +
            "town text," +
            "city text, " +
            "country text," +
            "status_text text," +
            "category text," +
            "info text," +
            "other text," +
            "birthday text," +
            "email text, " +
            "avatar text," +
            "is_manager text," +
            "is_seller text," +
            "is_master_bio text," +
            "is_master_terra text," +
            "voices text," +
            "rating text);";

    private DatabaseHelper mDatabaseHelper;

    /**
     * Only builds the helper; the database file is not opened until open() is called.
     */
    private ApiDataManager() {
        mDatabaseHelper = new DatabaseHelper(App.appContext);
    }

    public static ApiDataManager getInstance() {
        if (mInstance == null)
            mInstance = new ApiDataManager();
        return mInstance;
    }

    /**
     * getWritableDatabase runs DatabaseHelper.onCreate if the database is new, or onUpgrade when
     * the version number has changed.
     */
    public void open() {
        mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public boolean isOpen() {
        return mSQLiteDatabase != null && mSQLiteDatabase.isOpen();
    }

    /**
     * Closing the helper also closes the database obtained in open(), so call open() again before
     * any further query.
     */
    public void close() {
        if (mDatabaseHelper != null)
            mDatabaseHelper.close();
    }

    @SuppressWarnings("unused")
	public Cursor getPeople() {
        return mSQLiteDatabase.query(mPeopleTable, null, null, null, null, null, null);
    }

    /**
     * Column indexes are looked up once by name, so the mapping works whatever column order the
     * query returns.
     */
    private ArrayList<ApiProfile> getPeopleFromCursor(Cursor cursor) {
        int server_idColumn = cursor.getColumnIndex("server_id");
        int nameColumn = cursor.getColumnIndex("name");
        int townColumn = cursor.getColumnIndex("town");
        int cityColumn = cursor.getColumnIndex("city");
        int countryColumn = cursor.getColumnIndex("country");
        int status_textColumn = cursor.getColumnIndex("status_text");
        int categoryColumn = cursor.getColumnIndex("category");
        int infoColumn = cursor.getColumnIndex("info");
        int otherColumn = cursor.getColumnIndex("other");
        int birthdayColumn = cursor.getColumnIndex("birthday");
        int emailColumn = cursor.getColumnIndex("email");
        int avatarColumn = cursor.getColumnIndex("avatar");
        int is_managerColumn = cursor.getColumnIndex("is_manager");
        int is_sellerColumn = cursor.getColumnIndex("is_seller");
        int is_master_bioColumn = cursor.getColumnIndex("is_master_bio");
        int is_master_terraColumn = cursor.getColumnIndex("is_master_terra");
        int voicesColumn = cursor.getColumnIndex("voices");
        int ratingColumn = cursor.getColumnIndex("rating");

        ArrayList<ApiProfile> people = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                ApiProfile item = new ApiProfile();
                // Copies server_id into id, so ApiProfile.id holds the server identifier rather
                // than the local _id.
                item.id = cursor.getInt(server_idColumn);
                item.name = cursor.getString(nameColumn);
                item.town = cursor.getString(townColumn);
                item.country = cursor.getString(countryColumn);
                item.status_text = cursor.getString(status_textColumn);
                item.category = cursor.getString(categoryColumn);
                item.info = cursor.getString(infoColumn);
                item.other = cursor.getString(otherColumn);

                item.birthday = cursor.getString(birthdayColumn);
                item.email = cursor.getString(emailColumn);
                item.avatar = cursor.getString(avatarColumn);

                item.is_manager = cursor.getString(is_managerColumn);
                item.is_seller = cursor.getString(is_sellerColumn);
                item.is_master_bio = cursor.getString(is_master_bioColumn);
                item.is_master_terra = cursor.getString(is_master_terraColumn);
                item.voices = cursor.getString(voicesColumn);

                item.rating = cursor.getString(ratingColumn);

                people.add(item);
            }
            while (cursor.moveToNext());
            // The cursor is closed in both branches, so callers must not use it after this call.
            cursor.close();
        } else {
            cursor.close();
            // An empty result gives null rather than an empty list, so callers must check for
            // null.
            people = null;
        }
        return people;
    }

    /**
     * The argument is ignored and only separates this list-returning overload from the Cursor one.
     * Returns null when no follower rows exist.
     */
    public ArrayList<ApiProfile> getFollowers(Object hack) {
        Cursor cursor = mSQLiteDatabase.query(mPeopleTable, null, "item_type=?", new String[]{"follower"}, null, null, null);
        return getPeopleFromCursor(cursor);
    }

    /**
     * Raw cursor over follower rows, which the caller owns and must close.
     */
    public Cursor getFollowers() {
        return mSQLiteDatabase.query(mPeopleTable, null, "item_type=?", new String[]{"follower"}, null, null, null);
    }

    public Cursor getFollowings() {
        return mSQLiteDatabase.query(mPeopleTable, null, "item_type=?", new String[]{"following"}, null, null, null);
    }

    public ArrayList<ApiProfile> getFollowings(Object hack) {
        Cursor cursor = mSQLiteDatabase.query(mPeopleTable, null, "item_type=?", new String[]{"following"}, null, null, null);
        return getPeopleFromCursor(cursor);
    }

    /**
     * Clears rows of every type at once.
     */
    public void deletePeople() {
        mSQLiteDatabase.delete(mPeopleTable, null, null);
    }

    /**
     * Returns false if any row failed, in which case the whole batch is rolled back. Rows already
     * stored but missing from people are left in place, since only updates and inserts run.
     */
    public boolean syncPeople(ArrayList<ApiProfile> people, String type) {

        // Sorts the caller's list in place by name, ignoring case, so new rows get their _id
        // values in name order. Every profile must have a non-null name.
        Collections.sort(people, new Comparator<ApiProfile>() {
            @Override
            public int compare(final ApiProfile object1, final ApiProfile object2) {
                return object1.name.compareToIgnoreCase(object2.name);
            }
        });

        ContentValues[] values = new ContentValues[people.size()];
        int i = 0;

        for (ApiProfile oneMan : people) {
            values[i] = new ContentValues();
            values[i].put("server_id", oneMan.id);
            values[i].put("item_type", type);
            values[i].put("name", oneMan.name);
            values[i].put("town", oneMan.town);
            values[i].put("city", oneMan.country);
            values[i].put("country", oneMan.country);
            values[i].put("status_text", oneMan.status_text);
            values[i].put("category", oneMan.category);
            values[i].put("info", oneMan.info);
            values[i].put("other", oneMan.other);
            values[i].put("birthday", oneMan.birthday);
            values[i].put("email", oneMan.email);
            values[i].put("avatar", oneMan.avatar);
            values[i].put("is_manager", oneMan.is_manager);
            values[i].put("is_seller", oneMan.is_seller);
            values[i].put("is_master_bio", oneMan.is_master_bio);
            values[i].put("is_master_terra", oneMan.is_master_terra);
            values[i].put("voices", oneMan.voices);
            values[i].put("rating", oneMan.rating);
            i++;
        }
        // bulkInsert reads each key column from every ContentValues to build that row's selection
        // arguments.
        String[] keyColumns = new String[]{"server_id", "item_type"};
        // Example: three followers, two of which already have rows with the same server_id and
        // item_type, give two updates and one insert, and the log reads "rows added 1".
        return bulkInsert(mPeopleTable, "server_id=? AND item_type=?", keyColumns, values);
    }

    // Updates the matching row for each value set, inserting it when nothing was updated
    private boolean bulkInsert(String tableName, String selection, String[] keyColumns, ContentValues[] values) {
        boolean result = true;
        // Counts inserts only; rows that were updated are not included.
        int rowsAdded = 0;
        // All updates and inserts share one transaction, so a failure part way through leaves the
        // table as it was.
        mSQLiteDatabase.beginTransaction();
        try {
            for (ContentValues cv : values) {
                String[] selectionArgs = new String[keyColumns.length];
                for (int i = 0; i < keyColumns.length; i++) {
                    selectionArgs[i] = cv.getAsString(keyColumns[i]);
                }
                // The full value set, key columns included, overwrites the matching row. Zero
                // affected rows means no match exists yet, so the row is inserted instead.
                int affected = mSQLiteDatabase.update(tableName, cv, selection, selectionArgs);
                if (affected == 0) {
                    if (mSQLiteDatabase.insert(tableName, null, cv) > 0) {
                        rowsAdded++;
                    } else {
                        // Jumps to the catch below, which skips setTransactionSuccessful, so
                        // endTransaction rolls back every row of the batch.
                        throw new SQLException("can't insert row");
                    }
                }
            }
            mSQLiteDatabase.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DEBUG", ex);
            result = false;
        } finally {
            // Runs on both success and failure; without it the transaction would stay open on the
            // database.
            mSQLiteDatabase.endTransaction();
        }
        Log.d("DEBUG", "rows added " + rowsAdded);
        return result;
    }

    /**
     * Always inserts a new row, even if one with the same server_id and type already exists.
     * insertOrThrow raises SQLException instead of returning -1.
     */
    public long insertPeople(ApiProfile oneMan, String type) {
        ContentValues values = new ContentValues();
        values.put("server_id", oneMan.id);
        values.put("item_type", type);
        values.put("name", oneMan.name);
        values.put("town", oneMan.town);
        values.put("city", oneMan.country);
        values.put("country", oneMan.country);
        values.put("status_text", oneMan.status_text);
        values.put("category", oneMan.category);
        values.put("info", oneMan.info);
        values.put("other", oneMan.other);
        values.put("birthday", oneMan.birthday);
        values.put("email", oneMan.email);
        values.put("avatar", oneMan.avatar);
        values.put("is_manager", oneMan.is_manager);
        values.put("is_seller", oneMan.is_seller);
        values.put("is_master_bio", oneMan.is_master_bio);
        values.put("is_master_terra", oneMan.is_master_terra);
        values.put("voices", oneMan.voices);
        values.put("rating", oneMan.rating);
        return mSQLiteDatabase.insertOrThrow(mPeopleTable, null, values);
    }

    public long insertPeople(ArrayList<ApiProfile> people,String type) {
        // Starts at 1 and takes each row id while it is still positive, so it normally ends as the
        // last inserted row id, and an empty list returns 1. An SQLException from any insert stops
        // the loop and keeps the earlier rows, since no transaction wraps them.
        long result = 1;
        for (ApiProfile person : people) {
            long rowId = insertPeople(person,type);
            if (result > 0)
                result = rowId;
        }
        return result;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        Context mContext;

        DatabaseHelper(Context context) {
            // Database version 1; raising this number makes the next open call onUpgrade.
            super(context, mDBName, null, 1);
            mContext = context;
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(mCreatePeopleQuery);
        }

        /**
         * Drops the people table and recreates it empty, so every cached row is lost on a version
         * change.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Toast.makeText(mContext, "This will update the database.", Toast.LENGTH_LONG).show();
            db.execSQL("DROP TABLE IF EXISTS " + mPeopleTable);
            onCreate(db);
        }
    }
}
