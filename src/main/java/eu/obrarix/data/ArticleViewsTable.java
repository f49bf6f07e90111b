package eu.obrarix.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import eu.obrarix.Piano;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLLite database table wrapper for work with article views
 */
public class ArticleViewsTable extends Table {

    public static final String TABLE_ARTICLE_VIEWS = "article_views";

    public static final String COLUMN_ID = "id";
    public static final String ARTICLE_ID = "article_id";
    public static final String SERVICE_ID = "service_id";
    public static final String PAGEVIEW_KEY = "pageview_key";
    public static final String CREATED = "created";

    public static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_ARTICLE_VIEWS + "(" + COLUMN_ID + " INTEGER primary key autoincrement, " +
                    ARTICLE_ID + " VARCHAR, " +
                    SERVICE_ID + " VARCHAR, " +
                    CREATED + " INTEGER, " +
                    PAGEVIEW_KEY + " VARCHAR);";

    /**
     * Time row ids summed by getTotalDuration during getAnalytics and then marked sent by
     * markSentRecords; null outside that cycle.
     */
    protected ArrayList<String> sentRecordIds;

    /**
     * Constructor
     * @param context application context base
     */
    public ArticleViewsTable(Context context) {
        super(context);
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
        Piano.showSystemOut("Delete view record with id = " + id);
        return db.delete(TABLE_ARTICLE_VIEWS, where, args);
    }

    /**
     * Creates record in table by params
     * @param values params for creation
     * @return created record object
     * @throws SQLiteException
     */
    @Override
    public Object createRecord(ContentValues values) throws SQLiteException {
        ArticleView view;
        SQLiteDatabase database = getWritableDatabase();
        values.put(CREATED, System.currentTimeMillis());

        long insertId = database.insert(TABLE_ARTICLE_VIEWS, null, values);
        String where = COLUMN_ID + " = " + insertId;

        Cursor cursor = database.query(TABLE_ARTICLE_VIEWS, allColumns, where, null, null, null, null);
        cursor.moveToFirst();

        view = (ArticleView) parseCursor(cursor);

        Piano.showSystemOut("TABLE article_views create record: ID = " + view.getId() + " ARTICLE ID = " + view.getArticleId()  + " SERVICE ID = " + view.getServiceId() + " CREATED = " + view.getCreated());
        cursor.close();
        database.close();

        return view;
    }

    /**
     * Retrieves article view record by article id and service id
     * @param ids article id and service id
     * @return corresponding article view data
     */
    @Override
    public Object getRecord(String[] ids) {
        ArticleView view;

        SQLiteDatabase database = getWritableDatabase();
        String[] args = new String[]{ids[0], ids[1]};
        Cursor cursor = database.query(TABLE_ARTICLE_VIEWS, allColumns, ARTICLE_ID + "=? AND " + SERVICE_ID + "=?",
                args, null, null, null);
        cursor.moveToFirst();

        view = cursor.getCount() > 0 ? (ArticleView) parseCursor(cursor) : null;
        cursor.close();
        database.close();

        return view;
    }

    /**
     * Method checks whether user can start view of an article or not.
     * If in table no valid views data or has not ended view return false.
     * E.g. already article views started but not ended.
     * @param articleId article id for checking
     * @param serviceId local service id for user article views
     * @return true if can start article view / false if cannot
     */
    public Boolean canStartView(String articleId, String serviceId) {
        Boolean can = true;
        ArticleView view = getLastValidRecord(articleId, serviceId);

        if (view == null) {
            Piano.showLog("Article views table", "Can not start article view" + " articleId = " + articleId + " ,serviceId = " + serviceId);
            can = false;
        } else {
            SQLiteDatabase database = getWritableDatabase();
            String[] whereArgs = new String[]{view.getArticleId(), view.getServiceId()};
            String query = "SELECT P." + ArticleViewsTable.COLUMN_ID + " FROM " + TABLE_ARTICLE_VIEWS + " as P " +
                    "LEFT JOIN " + ArticleViewTimesTable.TABLE_ARTICLE_VIEW_TIMES + " as PT ON P." + ArticleViewsTable.COLUMN_ID + " = PT." + ArticleViewTimesTable.ARTICLE_VIEW_ID + " " +
                    "WHERE PT." + ArticleViewTimesTable.START_DATE + " IS NOT NULL AND PT." + ArticleViewTimesTable.END_DATE + " IS NULL " +
                    "AND P." + ArticleViewsTable.ARTICLE_ID + " =? AND P." + ArticleViewsTable.SERVICE_ID + " =?";

            Cursor cursor = database.rawQuery(query, whereArgs);
            cursor.moveToFirst();

            // Any open interval blocks a new start.
            can = cursor.getCount() > 0 ? false : can;
            cursor.close();
            database.close();
        }

        return can;
    }

    /**
     * Retrieves last view time for which has no view end time.
     * @param articleId article id for retrieve view time record
     * @param serviceId service id for retrieve view time record
     * @return Article view time data record
     */
    public ArticleViewTime getValidEndRecord(String articleId, String serviceId) {
        ArticleViewTime time = null;
        ArticleView lastRecord = getLastCreatedRecord(articleId, serviceId);

        if (lastRecord == null) {
            Piano.showSystemOut("Last record no exist!");
        } else {
            String[] whereArgs = new String[]{lastRecord.getArticleId(), lastRecord.getServiceId()};
            SQLiteDatabase database = getWritableDatabase();
            String query = "SELECT P." + ArticleViewsTable.COLUMN_ID + ", PT." + ArticleViewTimesTable.COLUMN_ID + " FROM " + TABLE_ARTICLE_VIEWS + " as P " +
                    "LEFT JOIN " + ArticleViewTimesTable.TABLE_ARTICLE_VIEW_TIMES  + " as PT on P." + ArticleViewsTable.COLUMN_ID + " = PT." + ArticleViewTimesTable.ARTICLE_VIEW_ID + " " +
                    "WHERE PT." + ArticleViewTimesTable.START_DATE + " IS NOT NULL AND PT." + ArticleViewTimesTable.END_DATE + " IS NULL " +
                    "AND P." + ArticleViewsTable.ARTICLE_ID + " =? AND P." + ArticleViewsTable.SERVICE_ID + " =?";

            Cursor cursor = database.rawQuery(query, whereArgs);
            cursor.moveToFirst();

            if (cursor.getCount() != 0) {
                time = new ArticleViewTime();

                // Column 0 is the view id and column 1 the time id, as selected above.
                time.setArticleViewId(cursor.getLong(0));
                time.setId(cursor.getLong(1));
            }
            cursor.close();
            database.close();
        }
        return time;
    }

    /**
     * Removes not valid (expired) records from table and records related to them from articleViewTimesTable
     * @param articleViewTimesTable - related articleViewTimes table instance
     */
    public void removeExpiredRecords(ArticleViewTimesTable articleViewTimesTable) {

        long currentTimeInterval = System.currentTimeMillis();
        // Truncates to whole seconds: 1,700,000,123 ms becomes 1,700,000,000 ms before the delay
        // is subtracted.
        currentTimeInterval = TimeUnit.MILLISECONDS.toSeconds(currentTimeInterval);
        currentTimeInterval *= 1000;
        currentTimeInterval -= TimeUnit.SECONDS.toMillis(Piano.getInstance().getExpirationDelay());
        String[] intervalMillis = new String[]{String.valueOf(currentTimeInterval)};

        String query = "SELECT P." + ArticleViewsTable.COLUMN_ID + ", SUM (PT." + ArticleViewTimesTable.SENT +") AS " +
                ArticleViewTimesTable.SENT + ", COUNT (PT." + ArticleViewTimesTable.SENT +") AS count FROM " + TABLE_ARTICLE_VIEWS + " as P " +
                "LEFT JOIN " + ArticleViewTimesTable.TABLE_ARTICLE_VIEW_TIMES + " as PT on P." + ArticleViewsTable.COLUMN_ID +
                " = PT." + ArticleViewTimesTable.ARTICLE_VIEW_ID +
                " WHERE P." + ArticleViewsTable.CREATED + " <?" + " GROUP BY P." + ArticleViewsTable.COLUMN_ID;

        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.rawQuery(query, intervalMillis);
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            ArrayList<String> viewIds = new ArrayList<>();

            while (!cursor.isAfterLast()) {
                // SUM over no rows is NULL, which getLong reads as 0, and COUNT is 0, so views
                // with no time rows match and are removed.
                long sent = cursor.getLong(1);
                long count = cursor.getLong(2);
                String id = cursor.getString(0);

                // only views whose every time record was already sent are removed
                if(sent==count) {
                    viewIds.add(id);
                    articleViewTimesTable.deleteAllRecords(id);

                }
                cursor.moveToNext();
            }

            // View rows are deleted after the cursor has been fully read.
            for (String viewId : viewIds) {
                deleteRecord(viewId, database);
            }
            viewIds.clear();
        }
        cursor.close();
        database.close();
    }

    /**
     * Method to retrieve JSONArray with analytics data
     * for sending to analytics API.
     * @return analytics data JSONArray
     */
    public JSONArray getAnalytics() {
        JSONArray array = null;

        // Bound as the string 'NULL', not as SQL NULL, so these "!=" tests compare against that
        // text.
        String[] whereArgs = new String[]{"NULL", "NULL", "0"};
        String query = "SELECT P." + COLUMN_ID + ", P." + PAGEVIEW_KEY + " FROM " + TABLE_ARTICLE_VIEWS + " as P " +
                "LEFT JOIN " + ArticleViewTimesTable.TABLE_ARTICLE_VIEW_TIMES + " as PT on P." + COLUMN_ID + " = PT." + ArticleViewTimesTable.ARTICLE_VIEW_ID + " " +
                "WHERE PT." + ArticleViewTimesTable.END_DATE + " !=? AND PT." + ArticleViewTimesTable.START_DATE
                + " !=? AND " + ArticleViewTimesTable.SENT + " =?" + " GROUP BY P." + COLUMN_ID;

        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.rawQuery(query, whereArgs);
        cursor.moveToFirst();

        if (cursor.getCount() != 0) {
            // Set before the loop because getTotalDuration adds to this list; markSentRecords must
            // be called afterwards to avoid reporting the same rows again.
            sentRecordIds = new ArrayList<>();
            array = new JSONArray();

            while (!cursor.isAfterLast()) {
                int totalDuration = getTotalDuration(cursor.getString(0));

                JSONObject object = new JSONObject();
                try {
                    // For example, 125,400 ms becomes 125 s, with the fractional part dropped.
                    object.put("t", TimeUnit.MILLISECONDS.toSeconds(totalDuration));
                    object.put("p", cursor.getString(1));
                } catch (JSONException e) {
                }

                array.put(object);
                cursor.moveToNext();
            }
        }

        cursor.close();
        database.close();
        return array;
    }
    
    /**
     * Method to mark records sent to analytics API 
     */
    public void markSentRecords() {

        if (sentRecordIds != null && !sentRecordIds.isEmpty()) {
            Piano.showLog("Article views table", "Sent analytics count " + sentRecordIds.size());
            SQLiteDatabase database = getWritableDatabase();
            
            for (String id: sentRecordIds) {
                markSent(id, database);
            }

            database.close();
            sentRecordIds.clear();
            sentRecordIds = null;
        }
    }

    /**
     * Method retrieves last valid article view record
     * @param articleId article id for retrieve data record
     * @param serviceId service id for retrieve data record
     * @return retrieved article view record
     */
    public ArticleView getLastValidRecord(String articleId, String serviceId) {
        SQLiteDatabase database = getWritableDatabase();

        long currentTimeInterval = System.currentTimeMillis();
        currentTimeInterval = TimeUnit.MILLISECONDS.toSeconds(currentTimeInterval);
        currentTimeInterval *= 1000L;
        currentTimeInterval -= TimeUnit.SECONDS.toMillis(Piano.getInstance().getExpirationDelay());
        String[] whereArgs = new String[]{articleId, serviceId, String.valueOf(currentTimeInterval)};

        Cursor cursor = database.query(TABLE_ARTICLE_VIEWS, allColumns, ARTICLE_ID + " =? AND " + SERVICE_ID + " =? AND " + CREATED + " >?",
                whereArgs, null, null, CREATED + " DESC", "1");
        cursor.moveToFirst();

        ArticleView view = cursor.getCount() > 0 ? (ArticleView) parseCursor(cursor) : null;

        cursor.close();
        database.close();
        return view;
    }

    /**
     * Method retrieves last created article view record
     * @param articleId article id for retrieve data record
     * @param serviceId service id for retrieve data record
     * @return retrieved article view record
     */
    public ArticleView getLastCreatedRecord(String articleId, String serviceId) {
        SQLiteDatabase database = getWritableDatabase();
        String[] whereArgs = new String[]{articleId, serviceId};
        Cursor cursor = database.query(TABLE_ARTICLE_VIEWS, allColumns, ARTICLE_ID + " =? AND " + SERVICE_ID + " =?",
                whereArgs, null, null, CREATED + " DESC", "1");
        cursor.moveToFirst();

        ArticleView view = cursor.getCount() > 0 ? (ArticleView) parseCursor(cursor) : null;

        cursor.close();
        database.close();
        return view;
    }

    /**
     * Calculates total view time for article view, of its intervals not yet sent
     * @param articleViewId article view id for calculation
     * @return int value of total viewing duration
     */
    protected int getTotalDuration(String articleViewId) {
        int totalDuration;
        String[] whereArg = new String[]{articleViewId, "0"};
        String[] columns = new String[]{ArticleViewTimesTable.START_DATE + ", "
                + ArticleViewTimesTable.END_DATE + ", " + ArticleViewTimesTable.COLUMN_ID};

        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.query(ArticleViewTimesTable.TABLE_ARTICLE_VIEW_TIMES, columns,
                ArticleViewTimesTable.ARTICLE_VIEW_ID + " =? AND " + ArticleViewTimesTable.SENT + " =?", whereArg, null, null, null);
        cursor.moveToFirst();

        if (cursor.getCount() != 0) {
            totalDuration = 0;
            while (!cursor.isAfterLast()) {
                byte[] startBytes = decrypt(cursor.getBlob(0));
                byte[] endBytes = decrypt(cursor.getBlob(1));
                if (startBytes == null || endBytes == null) {
                    cursor.moveToNext();
                    continue;
                }

                long start = convertBytesToLong(startBytes);
                long end = convertBytesToLong(endBytes);
                // For example, start 1,000 ms and end 61,000 ms gives 60,000 ms; the int total
                // overflows past about 24.8 days.
                long duration = end - start;
                Piano.showSystemOut("Calculate duration for id = " + cursor.getString(2) + " start = " + TimeUnit.MILLISECONDS.toSeconds(start)
                        + " end = " + TimeUnit.MILLISECONDS.toSeconds(end) + " roz = " + TimeUnit.MILLISECONDS.toSeconds(duration));
                totalDuration += duration;
                // Throws NullPointerException when sentRecordIds is null, that is, when this is
                // called outside getAnalytics.
                sentRecordIds.add(cursor.getString(2));

                cursor.moveToNext();
            }
        } else {
            totalDuration = 0;
        }

        cursor.close();
        database.close();
        return totalDuration;
    }

    /**
     * Mark record with particular id as sent to analytics api 
     * @param id article view time id for mark
     * @param database Instance of database
     */
    protected void markSent(String id, SQLiteDatabase database) {
        ContentValues update = new ContentValues();
        // Stored as the text "1"; SQLite's INTEGER affinity converts it to 1.
        update.put(ArticleViewTimesTable.SENT, "1");
        database.update(ArticleViewTimesTable.TABLE_ARTICLE_VIEW_TIMES, update, ArticleViewTimesTable.COLUMN_ID + "=?", new String[]{id});
    }

    @Override
    protected void onInitialize() throws UnsupportedOperationException{
        allColumns = new String[] {COLUMN_ID, ARTICLE_ID, SERVICE_ID, PAGEVIEW_KEY, CREATED};
    }

    @Override
    protected Object parseCursor(Cursor cursor) {
        ArticleView view = new ArticleView();
        if(!cursor.isNull(0)) {
            view.setId(cursor.getLong(0));
        }
        if(!cursor.isNull(1)) {
            view.setArticleId(cursor.getString(1));
        }
        if(!cursor.isNull(2)) {
            view.setServiceId(cursor.getString(2));
        }
        if(!cursor.isNull(3)) {
            view.setPageViewKey(cursor.getString(3));
        }
        if(!cursor.isNull(4)) {
            view.setCreated(cursor.getLong(4));
        }
        return view;
    }
}
