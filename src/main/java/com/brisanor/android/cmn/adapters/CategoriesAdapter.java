package com.brisanor.android.cmn.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.models.publication.CategoryVO;
import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter used for displaying the categories' titles. A title is at least as wide as the
 * reader's measuring view of the same category (category_layout, laid out unseen).
 */
public class CategoriesAdapter extends BaseAdapter{

    private Context mContext;
    private List<IEntry> mList;
    private List<View> mTitleViews;

    public CategoriesAdapter(Context context, ArrayList<IEntry> categories, List<View> categoryTitleViews){
        super();
        mContext = context;
        mList = categories;
        mTitleViews = categoryTitleViews;
    }

    /**
     * Drops the categories; the caller's lists are left as they are.
     */
    public void clear(){
        // The old lists are dropped, not emptied. A null mTitleViews makes getView use a minimum
        // width of 0.
        mList = new ArrayList<IEntry>();
        mTitleViews = null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        // The root of category_layout must be a TextView. A recycled view is reused as it is.
        TextView title = (TextView) (view != null ? view : View.inflate(mContext, R.layout.category_layout, null));
        title.setText(((CategoryVO) mList.get(pos)).title);
        View titleView = mTitleViews != null && pos < mTitleViews.size() ? mTitleViews.get(pos) : null;
        // Set on every call, including the reset to 0, because a recycled view keeps its old
        // minimum width. A measuring view that has not been laid out has width 0.
        title.setMinWidth(titleView != null ? titleView.getWidth() : 0);
        return title;
    }
}
