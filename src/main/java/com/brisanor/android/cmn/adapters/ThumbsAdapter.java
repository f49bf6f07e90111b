/*
 * Lists page thumbnails, decoding each thumb file in the background into a square no larger than
 * the thumb_width dimension. getView reuses rows through a Holder kept in the view tag. Before
 * each bind the holder is cleared, which recycles the shown bitmap, cancels a pending decode and
 * shows the progress bar again. The decode callback hides the bar and sets the bitmap, or on error
 * empties the image. A row detached from its window is cleared the same way, so off-screen rows do
 * not keep their bitmaps.
 */
package com.brisanor.android.cmn.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.utils.BitmapDecodingTask;

import java.io.File;
import java.util.List;

/**
 * An adapter used for displaying a collection of thumbs.
 */
public class ThumbsAdapter extends BaseAdapter{

    private Context mContext;
    private List<PageVO> mList;

    /**
     * Main thumbs adapter constructor.
     * @param context
     * @param list
     */
    public ThumbsAdapter(Context context, List<PageVO> list){
        super();
        mContext = context;
        mList = list;
    }

    /**
     * Clears the adapter.
     */
    public void clear(){

    }

    @Override
    public int getCount() {
        // getCount, getItem and getPositionViaData all read the list given at construction, which
        // must not be null.
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    public int getPositionViaData(Object object){
        // Returns the list index of a PageVO, or -1 when it is not present.
        return mList.indexOf(object);
    }

    @Override
    public View getView(final int pos, View view, ViewGroup viewGroup) {
        Holder holder;
        if(view == null){
            view = View.inflate(mContext, R.layout.thumb_layout, null);
            holder = new Holder();
            holder.thumbImageView = (ImageView)view.findViewById(R.id.thumbImageView);
            holder.thumbProgressBar = (ProgressBar)view.findViewById(R.id.thumbProgressBar);

            view.setTag(holder);
            // The listener is added once, when the row view is made; a recycled view keeps it.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if(v.getTag() != null && v.getTag() instanceof Holder){
                        Holder h = (Holder)v.getTag();
                        h.clear();
                    }
                }
            });
        }else{
            holder = (Holder)view.getTag();
        }

        // Clearing first recycles the previous position's bitmap and cancels its decode before a
        // new decode starts.
        holder.clear();

        PageVO pageVO = mList.get(pos);
        // getDimension gives pixels as a float; the cast truncates, so 120.7 becomes 120.
        int thumbSize = (int) mContext.getResources().getDimension(R.dimen.thumb_width);
        // Assumes every page has a thumbVO; a null there throws. A missing thumb file (null) is not
        // decoded.
        File pageFile = pageVO.thumbVO.getFile();

        // When no file exists, the row stays empty with its progress bar visible, as clear left
        // it.
        if(pageFile != null && pageFile.exists()){
            // Final copies let the anonymous listener reach this row's views when the decode
            // finishes.
            final ImageView thumbImage = holder.thumbImageView;
            final ProgressBar thumbProgressBar = holder.thumbProgressBar;
            thumbProgressBar.setVisibility(View.VISIBLE);
            Point maxDisplay = new Point(thumbSize, thumbSize);

            BitmapDecodingTask bitmapDecodingTask = new BitmapDecodingTask(new BitmapDecodingTask.BitmapDecodingListener() {
                @Override
                public void onComplete(Bitmap bitmap) {
                    thumbProgressBar.setVisibility(View.GONE);
                    thumbImage.setImageBitmap(bitmap);
                }

                @Override
                public void onError(Exception e) {
                    if(thumbImage != null){
                        recycleBitmap(thumbImage);
                    }
                }
            }, maxDisplay);
            // Kept on the holder so that a later clear can cancel it.
            holder.bitmapDecodingTask = bitmapDecodingTask;
            bitmapDecodingTask.execute(pageFile.getAbsolutePath());
        }

        return view;
    }

    /**
     * Recycles the bitmap behind a BitmapDrawable, then empties the view. imageView must not be
     * null, since the last call runs in every case.
     */
    protected void recycleBitmap(ImageView imageView){
        Drawable drawable = null;
        if(imageView != null){
            drawable = imageView.getDrawable();
        }
        if(drawable != null){
            if(drawable instanceof BitmapDrawable){
                BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;

                Bitmap bitmap = null;
                if(bitmapDrawable != null){
                    bitmap = bitmapDrawable.getBitmap();
                }

                if(bitmap != null){
                    bitmap.recycle();
                }
            }
        }
        imageView.setImageBitmap(null);
    }


    /**
     * Views and the pending decode task of one row, stored in the row's tag.
     */
    public class Holder{
        public ImageView thumbImageView;
        public ProgressBar thumbProgressBar;
        public BitmapDecodingTask bitmapDecodingTask;
        public void clear(){
            if(thumbImageView != null){
                Drawable drawable = null;
                if(thumbImageView != null){
                    drawable = thumbImageView.getDrawable();
                }
                if(drawable != null){
                    if(drawable instanceof BitmapDrawable){
                        BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;

                        Bitmap bitmap = null;
                        if(bitmapDrawable != null){
                            bitmap = bitmapDrawable.getBitmap();
                        }

                        if(bitmap != null){
                            bitmap.recycle();
                        }
                    }
                }

                thumbImageView.setImageBitmap(null);
            }
            // The field is reset only when a cancel is issued; a task that is already cancelled
            // stays referenced.
            if(bitmapDecodingTask != null && !bitmapDecodingTask.isCancelled()){
                bitmapDecodingTask.cancel(true);
                bitmapDecodingTask = null;
            }
            if(thumbProgressBar != null){
                // Shown again so that a row without a loaded image appears as loading.
                thumbProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

}
