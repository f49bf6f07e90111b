package eu.obrarix.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import eu.obrarix.Piano;

import java.util.concurrent.TimeUnit;

/**
 * SQLLite database table wrapper for work with time intervals of article views
 */
public class ArticleViewTimesTable extends Table {

    /**
     * Start and end times are stored as encrypted BLOBs, so SQL can test them only for NULL and
     * not compare their values.
     */
    public static final String TABLE_ARTICLE_VIEW_TIMES = "article_view_times";

    public static final String COLUMN_ID = "id";
    public static final String ARTICLE_VIEW_ID = "article_view_id";
    public static final String START_DATE = "start";
    public static final String END_DATE = "end";
    /**
     * 0 until the interval is reported to the analytics API, then 1;
     * ArticleViewsTable.removeExpiredRecords sums this column.
     */
    public static final String SENT = "sent";

    public static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_ARTICLE_VIEW_TIMES + "(" + COLUMN_ID + " INTEGER primary key autoincrement, " +
                    ARTICLE_VIEW_ID + " INTEGER, " +
                    START_DATE + " BLOB, " +
                    END_DATE + " BLOB, " +
                    SENT + " INTEGER);";

    /**
     * Constructor
     *
     * @param context application context base
     */
    public ArticleViewTimesTable(Context context) {
        super(context);
    }

    /**
     * Creates record in table by params
     * @param values params for creation
     * @return created record object
     * @throws SQLiteException
     */
    @Override
    public Object createRecord(ContentValues values) throws SQLiteException {
        ArticleViewTime time;
        SQLiteDatabase database = getWritableDatabase();
        values.put(SENT, 0);

        long insertId = database.insert(TABLE_ARTICLE_VIEW_TIMES, null, values);
        String where = COLUMN_ID + " = " + insertId;

        Cursor cursor = database.query(TABLE_ARTICLE_VIEW_TIMES, allColumns, where, null, null, null, null);
        // If the insert fails, insertId is -1, the query finds no row, and parseCursor then reads
        // from an empty cursor.
        cursor.moveToFirst();

        time = (ArticleViewTime) parseCursor(cursor);
        Piano.showSystemOut(" create record ID = " + time.getId() + " ARTICLE VIEW ID = " + time.getArticleViewId()  + " START DATE = " + time.getStartDate()  + " END DATE = " + time.getEndDate());
        cursor.close();
        database.close();

        return time;
    }

    /**
     * Retrieves view time record by its id and article view id
     * @param ids record id and article view id
     * @return corresponding view time data
     */
    @Override
    public Object getRecord(String[] ids) {
        ArticleViewTime time;
        String where = COLUMN_ID + "=? AND " + ARTICLE_VIEW_ID + "=?";
        SQLiteDatabase database = getWritableDatabase();
        String[] args = new String[]{ids[0], ids[1]};

        Cursor cursor = database.query(TABLE_ARTICLE_VIEW_TIMES, allColumns, where, args, null, null, null);
        cursor.moveToFirst();

        time = cursor.getCount() > 0 ? (ArticleViewTime) parseCursor(cursor) : null;
        cursor.close();
        database.close();
        return time;
    }

    /**
     * Method to remove expired records from table
     */
    public void removeInvalidRecords() {

        // START_DATE is an encrypted BLOB, which SQL cannot compare with the cutoff, so the open
        // intervals are read and their decrypted start is compared below.
        String where = END_DATE + " IS NULL AND " + START_DATE + " IS NOT NULL";

        SQLiteDatabase db = getWritableDatabase();

        // Cutoff in milliseconds: with a delay of 3600 s and now = 10,000,000 ms, the cutoff is
        // 6,400,000.
        long currentTimeInterval = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(Piano.getInstance().getExpirationDelay());

        Cursor cursor = db.query(TABLE_ARTICLE_VIEW_TIMES, new String[]{COLUMN_ID, START_DATE}, where, null, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                byte[] start = decrypt(cursor.getBlob(1));
                if (start != null && convertBytesToLong(start) < currentTimeInterval) {
                    // Deletes through the same open handle before it is closed below.
                    deleteRecord(cursor.getString(0), db);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();

        db.close();
    }

    /**
     * Removes record by id is table
     * @param id removable record id
     * @param db database instance
     * @return number of removed records
     */
    @Override
    protected int deleteRecord(String id, SQLiteDatabase db) {
        String where = COLUMN_ID + " =?";
        String[] args = new String[]{id};
        Piano.showSystemOut("Delete time record with id = " + id);
        return db.delete(TABLE_ARTICLE_VIEW_TIMES, where, args);
    }

    /**
     * Remove all times records from table by article view id
     * @param articleViewId deletable article view id
     * @return number of removed records
     */
    public int deleteAllRecords(String articleViewId) {
        int res;
        String where = ARTICLE_VIEW_ID + "=?";
        SQLiteDatabase database = getWritableDatabase();
        String[] args = new String[]{articleViewId};
        Piano.showSystemOut("Delete all time record with article_view_id = " + articleViewId);
        res = database.delete(TABLE_ARTICLE_VIEW_TIMES, where, args);
        database.close();
        return res;
    }

    /**
     * Updates record with change params
     * @param ids record id and article view id
     * @param values update values
     * @return updated times data record
     */
    @Override
    public Object updateRecord(String[] ids, ContentValues values) {
        ArticleViewTime time;
        String where = COLUMN_ID + "=? AND " + ARTICLE_VIEW_ID + "=?";
        SQLiteDatabase database = getWritableDatabase();
        String[] args = new String[]{ids[0], ids[1]};
        database.update(TABLE_ARTICLE_VIEW_TIMES, values, where, args);

        Cursor cursor = database.query(TABLE_ARTICLE_VIEW_TIMES, allColumns, where, args, null, null, null);
        cursor.moveToFirst();

        time = (ArticleViewTime) parseCursor(cursor);
        Piano.showSystemOut(" update record: ID = " + time.getId() + " ARTICLE VIEW ID = " + time.getArticleViewId()  + " START DATE =  " + time.getStartDate()  + " END DATE = " + time.getEndDate() + " SENT = " + time.getSent());
        cursor.close();
        database.close();
        return time;
    }

    /**
     * Mark as ended all records for article
     * @param articleId ended article id
     * @param serviceId service id
     * @param endTime end watching time
     * @throws SQLiteException in case of database error
     */
    public void endAllRecords(String articleId, String serviceId, Long endTime) throws SQLiteException {
        SQLiteDatabase database = getWritableDatabase();
        String[] whereArgs = new String[]{articleId, serviceId};
        String query = "SELECT PT." + COLUMN_ID + " FROM " + ArticleViewsTable.TABLE_ARTICLE_VIEWS + " as P " +
                "LEFT JOIN " + TABLE_ARTICLE_VIEW_TIMES + " as PT on P." + ArticleViewsTable.COLUMN_ID + " = PT." + ARTICLE_VIEW_ID + " " +
                "WHERE P." + ArticleViewsTable.ARTICLE_ID + " =? AND P." + ArticleViewsTable.SERVICE_ID +
                " =? AND PT." + END_DATE + " IS NULL AND PT." + START_DATE + " IS NOT NULL" +
                " GROUP BY PT." + COLUMN_ID;

        Cursor cursor = database.rawQuery(query, whereArgs);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String[] updateWhereArgs = new String[]{cursor.getString(0)};
            ContentValues values = new ContentValues();
            // The value is encrypted per row, in the same form parseCursor decrypts.
            values.put(END_DATE, encrypt(convertLongToBytes(endTime)));
            database.update(TABLE_ARTICLE_VIEW_TIMES, values, COLUMN_ID + "=?", updateWhereArgs);
            cursor.moveToNext();
        }

        Piano.showLog("Article view times table", "Ended articles count: " + cursor.getCount());

        cursor.close();
        database.close();
    }

    /**
     * Parses cursor position record to record object
     * @param cursor cursor to parse data
     * @return record cursor position object
     */
    @Override
    protected Object parseCursor(Cursor cursor) {
        ArticleViewTime time = new ArticleViewTime();

        if (!cursor.isNull(0)) {
            time.setId(cursor.getLong(0));
        }
        if (!cursor.isNull(1)) {
            time.setArticleViewId(cursor.getLong(1));
        }
        if (!cursor.isNull(2)) {
            time.setStartDate(convertBytesToLong(decrypt(cursor.getBlob(2))));
        }
        if (!cursor.isNull(3)) {
            time.setEndDate(convertBytesToLong(decrypt(cursor.getBlob(3))));
        }
        if (!cursor.isNull(4)) {
            time.setSent(cursor.getLong(4));
        }

        return  time;
    }

    /**
     * Initializes table columns names
     * @throws UnsupportedOperationException in case of initialization error
     */
    @Override
    protected void onInitialize() throws UnsupportedOperationException {
        // Order must match the indexes used in parseCursor.
        allColumns = new String[]{COLUMN_ID, ARTICLE_VIEW_ID, START_DATE, END_DATE, SENT};
    }
}
