package com.brisanor.android.cmn.managers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.SparseIntArray;

import com.brisanor.android.cmn.fulltextsearch.AccentMapParser;
import com.brisanor.android.cmn.fulltextsearch.TextSearchContract;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Full-text search of the opened publication. The search database is the file search.sqlite in
 * the publication folder (schema: TextSearchContract); without it search is not supported.
 * Accents are folded through the app asset cmn_accent_map.json ({"code point": code point}).
 */
public class TextSearchManager {

    private static final Logger logger = LoggerFactory.getLogger(TextSearchManager.class);

    public static final String DATABASE_FILE_NAME = "search.sqlite";
    public static final String ACCENT_MAP_ASSET = "cmn_accent_map.json";

    /**
     * Created on the first getInstance call and kept for the whole process.
     */
    private static TextSearchManager instance;

    private SQLiteDatabase mDatabase;
    private SparseIntArray mAccentMap;
    private String mLastSearchString;
    private int mLastSearchItemPosition;

    public static TextSearchManager getInstance() {
        if (instance == null) {
            instance = new TextSearchManager();
        }
        return instance;
    }

    /**
     * Opens the search database of the publication folder (path ending with a separator). Runs on
     * every start of the reader, so the last search is kept.
     */
    public void setPublicationPath(String publicationPath) {
        // The previous publication's database is closed first. If this open fails, search stays
        // unsupported.
        closeDatabase();
        // The path must end with a separator: "/x/pub/" gives "/x/pub/search.sqlite".
        File file = new File(publicationPath + DATABASE_FILE_NAME);
        if (file.exists()) {
            try {
                mDatabase = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            }
            catch (SQLiteException e) {
                // The error is only logged, and mDatabase stays null.
                logger.error("Search database " + file + ": " + e);
            }
        }
    }

    public boolean isTextSearchSupported() {
        return mDatabase != null;
    }

    /**
     * Finds the blocks whose accent-free text has the words (the last one as a prefix) and
     * remembers the search string. The rows have every column of the blocks table, as
     * TextSearchSnippetAsyncTask reads them. Null when search is not supported.
     */
    public Cursor search(Context context, String searchString) {
        // A new string starts again at item 0, while repeating the same string keeps the position.
        // searchString must not be null.
        if (!searchString.equals(mLastSearchString)) {
            mLastSearchItemPosition = 0;
        }
        mLastSearchString = searchString;
        // The map is loaded once, on the first search, because loading it needs a Context.
        if (mAccentMap == null) {
            mAccentMap = AccentMapParser.parse(context, ACCENT_MAP_ASSET);
        }
        // The search string is folded the same way as the blocks' accent-free text, so both sides
        // compare.
        return query(TextSearchContract.QueryType.BLOCKS_MATCH_SEARCH, removeAccents(searchString));
    }

    /**
     * Runs a query of TextSearchContract with its arguments as makeQuery takes them: pages with
     * their block counts (BLOCKS_LIKE_SEARCH), blocks with SQL snippets, or the words of blocks to
     * highlight (WORDS_BY_BLOCK_IDS). Null when search is not supported.
     */
    public Cursor query(TextSearchContract.QueryType type, Object... args) {
        if (mDatabase == null) {
            return null;
        }
        TextSearchContract.Query query = TextSearchContract.makeQuery(type, args);
        return mDatabase.rawQuery(query.query, query.selectArgs);
    }

    /**
     * Replaces each character found in the accent map by its mapped character; the map is loaded
     * by the first search.
     */
    public String removeAccents(String text) {
        // Before the first search there is no map, and text is returned unchanged.
        if (text == null || mAccentMap == null) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Works per UTF-16 unit, and mapped values are cast to char. With a mapping 233 → 101,
            // "é" becomes "e". Unmapped characters pass through.
            sb.append((char) mAccentMap.get(c, c));
        }
        return sb.toString();
    }

    public String getLastSearchString() {
        return mLastSearchString;
    }

    public int getLastSearchItemPosition() {
        return mLastSearchItemPosition;
    }

    public void setLastSearchItemPosition(int position) {
        mLastSearchItemPosition = position;
    }

    /**
     * Closes the database and forgets the last search.
     */
    public void onDestroy() {
        closeDatabase();
        // The position goes back to 0 so the next search starts from the top.
        mLastSearchString = null;
        mLastSearchItemPosition = 0;
    }

    private void closeDatabase() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }
}
