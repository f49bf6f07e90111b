/*
 * Lists topics with an image, a category and a title, reusing row views through a Holder kept in
 * the view tag. getView decodes the topic image file at full size directly within the call, first
 * switching a .jpg source to its @2x variant. Entries are read as TopicVO even though the list is
 * typed as IEntry.
 */
package com.brisanor.android.cmn.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.models.publication.TopicVO;
import com.brisanor.android.cmn.parsers.IEntry;

import java.io.File;
import java.util.List;

/**
 * An adapter used for displaying topic vos.
 */
public class TopicsAdapter extends BaseAdapter{

    private Context mContext;
    private List<IEntry> mList;

    /**
     * Main topics adapter constructor.
     * @param context
     * @param list
     */
    public TopicsAdapter(Context context, List<IEntry> list){
        super();
        this.mContext = context;
        this.mList = list;
    }

    /**
     * Clears the adapter.
     */
    public void clear(){

    }

    @Override
    public int getCount() {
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

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        // Without a context no row is built, and null is returned.
        if(mContext != null){
            Holder holder = null;
            if(view == null){
                view = View.inflate(mContext, R.layout.topic_layout, null);
                holder = new Holder();
                holder.image = (ImageView)view.findViewById(R.id.topicImageView);
                holder.category = (TextView)view.findViewById(R.id.topicCategoryTextView);
                holder.title = (TextView)view.findViewById(R.id.topicTitleTextView);
                view.setTag(holder);
            }else{
                holder = (Holder)view.getTag();
            }

            // Every entry must be a TopicVO with a thumbVO, or the cast or the field read throws.
            TopicVO topicVO = (TopicVO)mList.get(pos);
            String src = topicVO.thumbVO.src;

            if(src.indexOf(".png") == -1 && src.indexOf(".jpg") != -1){
                String subS = src.substring(0, src.indexOf(".jpg"));
                src = subS + "@2x.jpg";
            }

            // The source string is used directly as a file path.
            File file = new File(src);
            // A recycled row is emptied when the file is missing.
            if(file.exists()){
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                holder.image.setImageBitmap(bitmap);
            }else{
                holder.image.setImageBitmap(null);
            }
            // Set on every bind so that a recycled row never keeps an earlier topic's text.
            holder.category.setText(topicVO.category);
            holder.title.setText(topicVO.title);
            return view;
        }
        return null;
    }

    public class Holder{
        public ImageView image;
        public TextView category;
        public TextView title;
    }

}
