package com.brisanor.android.cmn.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.ui.GalleryPage;

import java.util.ArrayList;

/**
 * An adapter used to display a set of images in a gallery fashion.
 */
public class GalleryAdapter extends PagerAdapter {

    /**
     * Backing list; position N in the pager maps to mList.get(N). Set to null by clear(), after
     * which getCount() reports 0.
     */
    protected ArrayList<ImageVO> mList;
    protected Context mContext;
    /**
     * Recycle bin of detached GalleryPage instances reused by instantiateItem; destroyItem adds
     * each view at most once.
     */
    protected ArrayList<Object> mBin;
    protected ImageView.ScaleType mItemScaleType;
    protected FrameVO mFrameVO;

    public ImageView.ScaleType getItemScaleType() {
        return mItemScaleType;
    }

    public void setItemScaleType(ImageView.ScaleType itemScaleType) {
        this.mItemScaleType = itemScaleType;
    }

    /**
     * Main GalleryAdapter constructor.
     * @param context
     * @param frameVO
     * @param list
     */
    public GalleryAdapter(Context context,
                          FrameVO frameVO,
                          ArrayList<ImageVO> list) {
        super();
        this.mContext = context;
        this.mList = list;
        this.mFrameVO = frameVO;
        this.mBin = new ArrayList<Object>();
    }

    /**
     * Clears the adapter.
     */
    public void clear(){
        // Pages still attached to a container are not in the bin, so only recycled pages are
        // cleared here.
        for(Object o:mBin){
            GalleryPage gp = (GalleryPage)o;
            if(gp != null){
                gp.clear();
            }
        }
        mBin.clear();
        // After this the adapter must not instantiate or destroy items again, since both
        // dereference mBin.
        mBin = null;
        mList = null;
        mContext = null;
    }

    /**
     * Reuse views already created to save up some memory.
     * @param container
     * @param position
     * @return
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        GalleryPage view = null;
        // Takes the most recently recycled page when one exists, so at most a handful of pages are
        // ever created.
        if(mBin.size() == 0){
            view = instantiatePage();
        }else{
            view = (GalleryPage)mBin.remove(mBin.size()-1);
        }
        container.addView(view, lp);

        // The page is added to the container before configure runs, so configureView sees an
        // attached view.
        ImageVO vo = mList.get(position);
        configureView(view, vo, mFrameVO);
        return view;
    }

    /**
     * Configures a view for browsing.
     * @param view
     * @param vo
     * @param frameVO
     */
    protected void configureView(GalleryPage view, ImageVO vo, FrameVO frameVO){
        // Uses the field rather than the frameVO argument; subclasses overriding this get both.
        view.configure(vo, mFrameVO);
        view.updateImageScaleType(mItemScaleType);
    }

    /**
     * Removes the view from the parent container and puts it in the recycle bin.
     * @param container
     * @param position
     * @param object
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        GalleryPage view = (GalleryPage) object;
        // Clears content before recycling so a reused page never shows the previous image.
        view.clear();
        container.removeView(view);
        // Guards against adding the same page twice, which would hand one view to two positions.
        if(mBin.indexOf(view) == -1) {
            mBin.add(view);
        }
    }

    /**
     * Gets the number of items held by the adapter.
     * @return
     */
    @Override
    public int getCount() {
        return mList != null ? mList.size():0;
    }

    /**
     * Gets the object item position.
     * @param object
     * @return
     */
    @Override
    public int getItemPosition(Object object) {
        // Views are never in mList, so this yields -1 for any page object; the pager treats that
        // as neither unchanged nor removed.
        return mList.indexOf(object);
    }


    /**
     * Gets a page instance.
     * @return
     */
    protected GalleryPage instantiatePage() {
        return new GalleryPage(mContext);
    }

    /**
     * Checks whether the view is the given page object.
     * @param object
     * @return
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the views themselves, so identity comparison is enough.
        return view == object;
    }
    /**
     * Retrieves the page description.
     * @param position
     * @return
     */
    public String getDescriptionFromPosition(int position){
        return mList == null ? null : mList.get(position).description;
    }

}
