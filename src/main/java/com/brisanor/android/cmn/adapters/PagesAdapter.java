/*
 * Shows a list of PageVO entries as full-size PageView pages in a pager, reusing views.
 * destroyItem clears a page, detaches it and parks it in a recycle bin. instantiateItem takes the
 * most recently parked view, or builds one when the bin is empty, then configures it with the
 * entry at the position and adds it to the container. The page key returned is the view itself,
 * which is what isViewFromObject compares. clear() releases the bin, the list and the context,
 * after which getCount reports 0 and destroyItem stops filling the bin.
 */
package com.brisanor.android.cmn.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.ui.PageView;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An adapter used to display a set of pages in readable fashion.
 */
public class PagesAdapter extends PagerAdapter{

    private static final Logger logger = LoggerFactory.getLogger(PagesAdapter.class);

    protected Context mContext;
    protected ArrayList<PageVO> mListVO;
    /**
     * Detached PageViews waiting for reuse; null after clear().
     */
    protected ArrayList<PageView> mBin;
    private final static String LOG = "PageViewAdapter";

    /**
     * Main page adapter constructor.
     * @param context
     * @param listVO
     */
    public PagesAdapter(Context context, ArrayList<PageVO> listVO){
        super();
        this.mContext = context;
        this.mListVO = listVO;
        this.mBin = new ArrayList<PageView>();
    }

    /**
     * Clears the adapter.
     */
    public void clear(){
        for(PageView pw:mBin){
            pw.clear();
        }
        mBin.clear();
        mBin = null;
        // The caller's list itself is emptied, not just dropped, because the constructor stored
        // that same reference.
        mListVO.clear();
        mListVO = null;
        mContext = null;
    }

    /**
     * Gets the number of items held by the adapter.
     * @return
     */
    @Override
    public int getCount() {
        return mListVO == null ? 0: mListVO.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageView view = null;
        if(mBin.size() == 0){
            view = new PageView(mContext);
            logger.info("Instantiate PageView completed with id = "+mListVO.get(position).id);
        }else{
            // Removing from the end avoids shifting the ArrayList. A view taken from the bin was
            // already cleared by destroyItem, so configure gives it fresh content.
            view = mBin.remove(mBin.size()-1);
            logger.info("Reusing PageView completed with id = "+mListVO.get(position).id);
        }
        view.configure(mListVO.get(position));
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Gets data from position.
     * @param position
     * @return
     */
    public Object getDataFromPosition(int position) {
        return mListVO == null ? null:mListVO.get(position);
    }

    /**
     * Gets the object item position.
     * @param object
     * @return
     */
    @Override
    public int getItemPosition(Object object){
        // Looks the page key up in the entry list; the result is -1 when the key is absent and 0
        // once the adapter is cleared.
        return mListVO == null ? 0:mListVO.indexOf(object);
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PageView view = (PageView) object;
        view.clear();
        container.removeView(view);
        // The null check lets pages still be destroyed after clear(). The indexOf check keeps one
        // view from being parked twice and later handed to two positions.
        if(mBin != null && mBin.indexOf(view) == -1) {
            mBin.add(view);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public Parcelable saveState() {
        return super.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
    }


}
