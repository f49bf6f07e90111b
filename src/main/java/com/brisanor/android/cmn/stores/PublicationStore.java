package com.brisanor.android.cmn.stores;

import com.brisanor.android.cmn.models.publication.CategoryVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.models.publication.PublicationVO;
import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;

/**
 * The reader's opened publication: its pages in reading order (a page's position is its pager
 * index) and the page being read.
 */
public class PublicationStore {

    private PublicationVO mPublicationVO;
    private ArrayList<PageVO> mPages;
    private PageVO mCurrentPage;
    private int mCurrentPagePosition;
    private OnPublicationListener mListener;

    public interface OnPublicationListener {
        void onChangeCurrentPage(PageVO pageVO, int position);
    }

    public void setOnPublicationListener(OnPublicationListener listener) {
        mListener = listener;
    }

    /**
     * Null means no publication; otherwise the pages of all categories are listed in order.
     */
    public void setPublicationVO(PublicationVO publicationVO) {
        mPublicationVO = publicationVO;
        // Cleared first, so a null publication leaves no pages or current page from the previous
        // one.
        mPages = null;
        mCurrentPage = null;
        mCurrentPagePosition = 0;
        // No categories gives null pages, not an empty list.
        if (publicationVO != null && publicationVO.categories != null) {
            mPages = new ArrayList<PageVO>();
            for (IEntry entry : publicationVO.categories) {
                // Every entry must be a CategoryVO; null categories and null page lists are passed
                // over.
                CategoryVO categoryVO = (CategoryVO) entry;
                if (categoryVO != null && categoryVO.pages != null) {
                    // Positions run across categories: with 3 pages in the first, the second's
                    // first page is position 3.
                    mPages.addAll(categoryVO.pages);
                }
            }
        }
    }

    public PublicationVO getPublicationVO() {
        return mPublicationVO;
    }

    public boolean isPublication() {
        return mPublicationVO != null;
    }

    public ArrayList<PageVO> getPages() {
        return mPages;
    }

    public PageVO getCurrentPage() {
        return mCurrentPage;
    }

    public int getCurrentPagePosition() {
        return mCurrentPagePosition;
    }

    /**
     * Makes the page current and tells the listener, even when it already was current.
     */
    public void setCurrentPage(PageVO pageVO, int position) {
        mCurrentPage = pageVO;
        mCurrentPagePosition = position;
        if (mListener != null) {
            mListener.onChangeCurrentPage(pageVO, position);
        }
    }

    public void clear() {
        // setPublicationVO(null) keeps the listener, so clear drops it separately.
        mListener = null;
        setPublicationVO(null);
    }
}
