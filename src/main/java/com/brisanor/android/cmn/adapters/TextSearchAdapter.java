/*
 * Binds rows of a text-search Cursor to list items that show a page label, the page thumbnail and
 * a match line. bindView reads the text and page columns and finds the thumbnail among the PageVO
 * list given through setPages. It picks the match line by which columns the cursor carries: a
 * count, an HTML snippet, or plain snippet text with an offset and length to highlight. Each bound
 * view is tagged with a TextSearchResultVO holding the row's text, page, _id and the cursor.
 */
package com.brisanor.android.cmn.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.models.publication.ThumbVO;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * An adapter used to represent a text search result.
 * The result includes the page, a thumbnail and either a match count or a snippet.
 */
public class TextSearchAdapter extends CursorAdapter {

    /**
     * Pages searched for thumbnails; while this is null, no thumbnail is loaded.
     */
    private List<PageVO> pages;

    public void setPages(List<PageVO> pages) {
        this.pages = pages;
    }

    public TextSearchAdapter(Context context, Cursor c) {
        super(context, c);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.text_search_item_layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // View ids are resolved by name in the running app's package, so the inflated layout must
        // define these names.
        int id = context.getResources().getIdentifier("textSearchItemPageTextView", "id", context.getPackageName());
        TextView topText = (TextView) view.findViewById(id);
        id = context.getResources().getIdentifier("textSearchItemSubTextTextView", "id", context.getPackageName());
        TextView subText = (TextView) view.findViewById(id);
        id = context.getResources().getIdentifier("textSearchItemThumbImageView", "id", context.getPackageName());
        ImageView thumbImage = (ImageView) view.findViewById(id);

        String theText = cursor.getString(cursor.getColumnIndexOrThrow("text"));
        int thePage = cursor.getInt(cursor.getColumnIndexOrThrow("page"));


        id = context.getResources().getIdentifier("Reader_Search_ResultPage", "string", context.getPackageName());
        String pageString = context.getResources().getString(id);
        // The page column is zero-based: page 4 is shown as the label followed by 5.
        topText.setText(pageString + " " + String.valueOf(thePage+1));

        AQuery aq = new AQuery(mContext);
        // Only a thumb that has a file is loaded; otherwise a recycled row keeps its previous
        // image.
        ThumbVO thumbVO = getThumbVO(thePage);
        if(thumbVO != null) {
            File file = thumbVO.getFile();
            if (file != null) {
                aq.id(thumbImage).image(file.getAbsolutePath(), true, true);
            }
        }

        int countIndex = cursor.getColumnIndex("count");
        // The count column, when present, wins over any snippet columns.
        if (countIndex > -1) {
            // Rows carrying a match count
            int ftsCount = cursor.getInt(countIndex);
            subText.setText(String.valueOf(ftsCount) + " matches");
        } else {
            // Rows carrying a snippet
            int snippetIndex = cursor.getColumnIndex("snippet");

            if (snippetIndex > -1) {
                String snippet = cursor.getString(snippetIndex);
                subText.setText(Html.fromHtml(snippet));
            } else {
                // If none of the three column sets exists, subText keeps whatever a recycled row
                // showed before.
                int snippetTextIndex = cursor.getColumnIndex("snippet_text");
                if (snippetTextIndex > -1) {
                    String snippetString = cursor.getString(snippetTextIndex);
                    int findIndex = cursor.getInt(cursor.getColumnIndexOrThrow("snippet_find_offset"));
                    int findLength = cursor.getInt(cursor.getColumnIndexOrThrow("snippet_find_length"));

                    Spannable snippetSpan = new SpannableString(snippetString);
                    // Colors the matched range: offset 10 with length 4 covers characters 10 to
                    // 13, because the end is exclusive.
                    snippetSpan.setSpan(new ForegroundColorSpan(0xffa50107), findIndex, findIndex+findLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subText.setText(snippetSpan, TextView.BufferType.SPANNABLE);
                }
            }
        }

        int blockIndex = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

        // The tag holds the adapter's own Cursor, which moves as other rows bind, not a copy of
        // this row.
        TextSearchResultVO tag = new TextSearchResultVO(theText, thePage, blockIndex, cursor);
        view.setTag(tag);
    }

    private ThumbVO getThumbVO(int page){
        ThumbVO thumbVO = null;
        if(pages != null){
            for(PageVO pageVO:pages){
                // Matches the cursor's page number against PageVO.id and takes the first hit; the
                // result is null when none matches.
                if(pageVO.id == page){
                    thumbVO = pageVO.thumbVO;
                    break;
                }
            }
        }
        return thumbVO;
    }

    public class TextSearchResultVO{
        private String query;
        private int position;
        private Cursor cursor;
        public  Result result;
        /**
         * Plain holder for one result's text, page number and _id block.
         */
        public class Result{
            public String text;
            public int page;
            public int block;

            public Result(String text, int page, int block){
                this.text = text;
                this.page = page;
                this.block = block;
            }
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public int getItemPosition(){
            return position;
        }

        public Cursor getCursor() {
            return cursor;
        }

        /**
         * Only the Result and the cursor come from the arguments; query stays null and position
         * stays 0 until their setters are called.
         */
        public TextSearchResultVO(String text, int page, int block, Cursor cursor) {
            this.result = new Result(text, page, block);
            this.query = query;
            this.cursor = cursor;
        }

    }
}
