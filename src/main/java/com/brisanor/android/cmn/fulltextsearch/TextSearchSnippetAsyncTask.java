/*
 * Turns a Cursor of block rows into a MatrixCursor off the main thread and hands it to the
 * listener in onPostExecute. For each row it copies _id, page and text, and adds a highlighted
 * snippet built from the manager's last search string. The result is null when no Cursor is passed
 * or the Cursor has no rows.
 */
package com.brisanor.android.cmn.fulltextsearch;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.brisanor.android.cmn.managers.TextSearchManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextSearchSnippetAsyncTask extends AsyncTask<Object, Void, Cursor>
{
    private TextSearchSnippetAsyncTaskListener listener;

    public interface TextSearchSnippetAsyncTaskListener
    {
        void onResult(Cursor cursor);
    }

    public TextSearchSnippetAsyncTask(TextSearchSnippetAsyncTaskListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Cursor doInBackground(Object... params)
    {
        MatrixCursor textCursor = null;
        if (null != params && params.length > 0)
        {
            Cursor cursor = null;
            if (params[0] instanceof Cursor) {
                cursor = (Cursor) params[0];
            }
            
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    String[] colNames = new String[] { "_id", "page", "text", "snippet" };
                    textCursor = new MatrixCursor(colNames);
                    
                    do {
                        int colIdIdx = cursor.getColumnIndex(TextSearchContract.BlockEntry.COL_ID);
                        int colPageIdx = cursor.getColumnIndexOrThrow(TextSearchContract.BlockEntry.COL_PAGE);
                        int colTextIdx = cursor.getColumnIndexOrThrow(TextSearchContract.BlockEntry.COL_TEXT);
                        
                        int id = cursor.getInt(colIdIdx);
                        int page = cursor.getInt(colPageIdx);
                        String text = cursor.getString(colTextIdx);
                        
                        CharSequence snippet = makeSnippet(cursor, text);
                        // Rows where the search string is not found are still added, with a null
                        // snippet.
                        textCursor.addRow(new Object[] { id, page, text, snippet });
                    } while (cursor.moveToNext());
                }
            }
        }
        
        return textCursor;
    }

    @Override
    protected void onPostExecute(Cursor cursor)
    {
        listener.onResult(cursor);
    }

    private CharSequence makeSnippet(Cursor cursor, String text)
    {
        // The cursor must contain text_no_accent, as rows from the BLOCKS_MATCH_SEARCH query do;
        // the snippet query does not select it.
        int colTextNoAccentIdx = cursor.getColumnIndex(TextSearchContract.BlockEntry.COL_TEXT_NO_ACCENT);
        String textNoAccent = cursor.getString(colTextNoAccentIdx);
        // The search string comes from the manager's last search, not from the cursor, so it must
        // have been set before this task runs. It is folded like the accent-free text it is
        // looked for in.
        String searchTextNoAccent = TextSearchManager.getInstance().removeAccents(TextSearchManager.getInstance().getLastSearchString());

        int searchWordIdx = -1;

        // characters kept on each side of the found word
        final int SNIPPET_OFFSET_LEFT = 20;
        // Requires the match to begin at a word boundary; the string is quoted so regex characters
        // in it are literal. Case is ignored, as the full-text match does.
        Pattern p = Pattern.compile("(\\b)" + Pattern.quote(String.valueOf(searchTextNoAccent)), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Matcher m = p.matcher(textNoAccent);

        // Only the first match is used, and -1 marks that there is none.
        searchWordIdx = m.find() ? m.start() : -1;

        if (searchWordIdx >= 0)
        {
            // The index found in the accent-free text is applied to the original text, so the two
            // must line up character for character. For example, a match at 30 of length 4 in a
            // 100-character text keeps 10 to 54 and colors 30 to 34, which is 20 to 24 within the
            // returned slice.
            int start = Math.max(searchWordIdx - SNIPPET_OFFSET_LEFT, 0);
            int end = Math.min(searchWordIdx + searchTextNoAccent.length() + SNIPPET_OFFSET_LEFT, text.length());
            Spannable snippet = new SpannableString(text);
            // The span is set on the whole text before it is cut, and subSequence keeps the span
            // with shifted offsets.
            snippet.setSpan(new ForegroundColorSpan(0xffa50107), searchWordIdx, searchWordIdx + searchTextNoAccent.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return snippet.subSequence(start, end);
        }
        else
        {
            return null;
        }
    }
}
