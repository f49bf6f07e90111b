/*
 * Builds SQL text and bound arguments for searches over a "blocks" table of text regions with page
 * and bounds, and a "words" table of positioned words linked to blocks by block_id. Callers pass a
 * QueryType and its arguments to makeQuery, which casts them and dispatches to a private builder
 * that returns a Query. Full-text searches use MATCH with a quoted prefix phrase from
 * putNearBetweenPhrases, while the other searches use LIKE patterns and inline block ids through
 * makeIn.
 */
package com.brisanor.android.cmn.fulltextsearch;

import java.util.ArrayList;

public class TextSearchContract
{
    public static abstract class BlockEntry
    {
        // table name
        public static final String TABLE_NAME = "blocks";

        // column names
        public static final String COL_ID = "_id";
        public static final String COL_PAGE = "page";
        public static final String COL_LEFT = "left";
        public static final String COL_TOP = "top";
        public static final String COL_RIGHT = "right";
        public static final String COL_BOTTOM = "bottom";
        public static final String COL_TEXT = "text";
        public static final String COL_COUNT = "count";

        public static final String COL_TEXT_NO_ACCENT = "text_no_accent";
        public static final String COL_SNIPPET = "snippet";
        public static final String COL_SNIPPET_TEXT = "snippet_text";
        public static final String COL_SNIPPET_FIND_OFFSET = "snippet_find_offset";
        public static final String COL_SNIPPET_FIND_LENGTH = "snippet_find_length";

        private static Query makeLikeSearchQuery(String searchString)
        {
            // The % on both sides lets LIKE match anywhere in the text, so "cat" becomes "%cat%".
            // Grouping by page gives one row per page, with its number of matching blocks in
            // count.
            String[] selectArgs = { "%" + searchString + "%" };

            String selectParams = makeParams(COL_ID, COL_PAGE, "count(" + COL_ID + ") as " + COL_COUNT);

            String query = " SELECT ";
            query += selectParams + " FROM " + TABLE_NAME + " WHERE " + COL_TEXT + " LIKE ? GROUP BY " + COL_PAGE;

            return new Query(QueryType.BLOCKS_LIKE_SEARCH, query, selectArgs);
        }

        private static Query makeMatchSearchWithSnippetQuery(String searchString)
        {
            String[] selectArgs = { putNearBetweenPhrases(searchString, 0) };

            // snippet() is the SQLite FTS function: matched terms are wrapped in the two font
            // tags, cut text is marked by the bold ellipsis, -1 lets any column supply the
            // snippet, and 10 is its token count.
            String selectParams = makeParams(COL_ID, COL_TEXT, COL_PAGE, "snippet(" + TABLE_NAME
                                                                             + ", '<font color=#a50107>', '</font>', '<b>...</b>', -1, 10) as "
                                                                             + COL_SNIPPET);
            String query = " SELECT ";
            query += selectParams + " FROM " + TABLE_NAME + " WHERE " + COL_TEXT + " MATCH ?";

            return new Query(QueryType.BLOCKS_MATCH_SEARCH_WITH_SNIPPET, query, selectArgs);
        }

        private static Query makeMatchSearchQuery(String text)
        {
            String[] selectArgs = makeMatchSelectArguments(text);
            // SELECT * keeps the text_no_accent column in each row, which
            // TextSearchSnippetAsyncTask reads to place its highlight.
            String query = " SELECT * FROM " + TABLE_NAME + " WHERE " + COL_TEXT_NO_ACCENT + " MATCH ?";

            return new Query(QueryType.BLOCKS_MATCH_SEARCH, query, selectArgs);
        }
    }

    public static abstract class WordEntry
    {
        // table name
        public static final String TABLE_NAME = "words";

        // column names
        public static final String COL_ID = "_id";
        public static final String COL_BLOCK_ID = "block_id";
        public static final String COL_OFFSET = "offset";
        public static final String COL_LEFT = "left";
        public static final String COL_TOP = "top";
        public static final String COL_RIGHT = "right";
        public static final String COL_BOTTOM = "bottom";
        public static final String COL_TEXT = "text";

        private static Query makeWordByBlockIdsQuery(ArrayList<Integer> blockIds, String searchString)
        {
            // split by words: every word but the last must match exactly, the last one by prefix
            String[] words = searchString.split(" ");
            // Arguments are filled in the same order as the ? placeholders. For "red ca" this
            // builds (text== ? OR text LIKE ?) with red and ca%, while a single word "ca" builds
            // only text LIKE ? with ca%.
            String[] selectArgs = new String[words.length];
            String likeCondition = " AND (";

            if (words.length > 1)
            {
                likeCondition += COL_TEXT + "== ?";
                selectArgs[0] = words[0];
                for (int i = 1; i < words.length - 1; i++)
                {
                    likeCondition += " OR " + COL_TEXT + "== ?";
                    selectArgs[i] = words[i];
                }
                likeCondition += " OR " + COL_TEXT + " LIKE ?)";
                selectArgs[words.length - 1] = words[words.length - 1] + "%";
            }
            else
            {
                likeCondition += COL_TEXT + " LIKE ?)";
                selectArgs[0] = words[0] + "%";
            }

            // blockIds must hold at least one id, because makeIn reads the first element. With ids
            // 3 and 7 the WHERE becomes block_id IN (3,7) AND (...).
            String likeParams = TextSearchContract.makeIn(blockIds);

            String whereParams = COL_BLOCK_ID + likeParams + likeCondition;

            String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + whereParams + " ORDER BY " + COL_ID;

            return new Query(QueryType.WORDS_BY_BLOCK_IDS, query, selectArgs);
        }
    }

    /**
     * Holds the SQL text and the arguments that fill its ? placeholders in order, tagged with the
     * QueryType that built it.
     */
    public static class Query
    {
        public QueryType type;
        public String query;
        public String[] selectArgs;

        public Query(QueryType type, String query, String[] selectArgs)
        {
            this.type = type;
            this.query = query;
            this.selectArgs = selectArgs;
        }
    }

    public static enum QueryType
    {
        BLOCKS_LIKE_SEARCH, BLOCKS_MATCH_SEARCH, BLOCKS_MATCH_SEARCH_WITH_SNIPPET, WORDS_BY_BLOCK_IDS
    };

    public static String[] makeMatchSelectArguments(String searchPhrases)
    {
        String selectArgs[] = new String[1];
        selectArgs[0] = putNearBetweenPhrases(searchPhrases, 0);
        return selectArgs;
    }

    /**
     * args must match the type: one String for the three block searches, or the block id list
     * followed by a String for WORDS_BY_BLOCK_IDS. A String where the list is expected, or the
     * reverse, fails with ClassCastException.
     */
    public static Query makeQuery(QueryType type, Object... args)
    {
        Query result = null;
        switch (type)
        {
            case BLOCKS_LIKE_SEARCH:
                result = BlockEntry.makeLikeSearchQuery((String) args[0]);
                break;
            case BLOCKS_MATCH_SEARCH:
                result = BlockEntry.makeMatchSearchQuery((String) args[0]);
                break;
            case BLOCKS_MATCH_SEARCH_WITH_SNIPPET:
                result = BlockEntry.makeMatchSearchWithSnippetQuery((String) args[0]);
                break;
            case WORDS_BY_BLOCK_IDS:
                result = WordEntry.makeWordByBlockIdsQuery((ArrayList<Integer>) args[0], (String) args[1]);
                break;
        }

        return result;
    }

    public static String putNearBetweenPhrases(String str, int maxDistance)
    {
        // Builds an FTS phrase with a prefix on its last token: red ca becomes the quoted phrase
        // red ca*, which matches red directly followed by a word starting with ca.
        return " \" " + str + "* \" ";
    }

    public static String makeIn(ArrayList<Integer> array)
    {
        // Ids are written into the SQL as numbers rather than bound, so [3, 7] gives " IN (3,7)".
        // An empty list throws IndexOutOfBoundsException here.
        String result = " IN (" + String.valueOf(array.get(0));
        final String SEP = ",";
        for (int i = 1; i < array.size(); i++)
            result += SEP + String.valueOf(array.get(i));
        result += ")";

        return result;
    }

    public static String makeParams(String... args)
    {
        if (null == args)
            return null;

        // Joins the arguments with commas, so _id and page become _id,page. At least one argument
        // is needed, since args[0] is read directly.
        String result = args[0];
        for (int i = 1; i < args.length; i++)
        {
            result += "," + args[i];
        }

        return result;
    }
}
