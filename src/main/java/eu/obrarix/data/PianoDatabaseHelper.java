/*
 * Opens the pianoarticlesviews.sqlite database at schema version 1 and, when the database is first
 * created, makes the article_views and article_view_times tables from the TABLE_CREATE strings of
 * the two table classes.
 */
package eu.obrarix.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper class to initialize tables for SQLLite database
 */
public class PianoDatabaseHelper extends SQLiteOpenHelper {

    public PianoDatabaseHelper(Context context) {
        super(context, "pianoarticlesviews.sqlite", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(ArticleViewsTable.TABLE_CREATE);
        database.execSQL(ArticleViewTimesTable.TABLE_CREATE);
    }

    /**
     * The version passed to the constructor stays 1, so SQLiteOpenHelper has no reason to call
     * this yet.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
