/*
 * Adapter over a Publication list, where every row is a LibraryItemView that is recycled through
 * convertView. getView moves the row's download-observer registration to the publication's current
 * downloader, configures the row, and loads the cover through AQuery. The load callback scales the
 * bitmap to fit the measured cover view, aligned to the bottom and centred horizontally. It then
 * sizes and places the shadow, lenses, overlays, flag and progress bar on that scaled cover
 * rectangle. Views are built with the application context taken from ApplicationManager.
 */
package com.brisanor.android.le.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.models.PublicationDownloader;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.ui.LibraryItemView;

import java.util.List;

import sk.brisanor.android.debug.R;

public class LibraryBaseAdapter extends BaseAdapter {
	private List<Publication> mList;
	/**
	 * Resources and the three bitmaps below are read or decoded once, in the constructor.
	 */
	Resources res = null;
	Bitmap shadowBitmap = null;
	Bitmap topRightLensBitmap = null;
	Bitmap leftLensBitmap = null;
	AQuery aquery = null;
	
	
	final Context context;
	
	/**
	 * Only the reference is stored and observers are not notified, so a caller needs
	 * notifyDataSetChanged for the list to refresh.
	 */
	public void setData(List<Publication> list)
	{
		mList = list;
	}
	
	public LibraryBaseAdapter(List<Publication> list)
	{
		context = ApplicationManager.getInstance().getApplicationContext();
		aquery = new AQuery(context);
		setData(list);
        res = context.getResources();
		shadowBitmap = BitmapFactory.decodeResource(res, R.drawable.library_cover_shadow_phone);	
		topRightLensBitmap = BitmapFactory.decodeResource(res, R.drawable.cover_top_right_lens);	
		leftLensBitmap = BitmapFactory.decodeResource(res, R.drawable.cover_left_lens);	
	}

	@Override
	public int getCount() {		
		// A null list makes this and the other list lookups throw a NullPointerException.
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The publication's database id, unique and kept for its life, as hasStableIds claims.
		return mList.get(position).getId();
	}

	@Override
	public boolean hasStableIds() {		
		return true;
	}
	
	public Publication getPublicationByProductIdentifier(String productIdentifier)
	{
		// Returns the first publication whose identifier matches case-insensitively, or null when
		// none does.
		for(Publication pub : mList)
		{
			if(pub.getProductIdentifier().equalsIgnoreCase(productIdentifier))
				return pub;
		}
		
		return null;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup viewgroup) {
		View row = convertView;
		Publication pub = this.mList.get(position);
		
		
		if (row == null) {
			// The highlight overlay is registered for the current activity's context menu only
			// when a row is created, so recycled rows keep that registration.
			row = new LibraryItemView(context);			
			ApplicationManager.getInstance().getCurrentActivity().registerForContextMenu( ((LibraryItemView)row).getCoverHighlightOverlay());
			
		}
		
		final LibraryItemView liv = (LibraryItemView)row;
		
		//remove download if there is old downloader
		if(liv.getPublicationDownloader() != null)
		{
			liv.getPublicationDownloader().removeDownloadObserver(liv);
			liv.setPublicationDownloader(null);
		}
		
		//Add itself to downloadObservers if new downloader exists
		PublicationDownloader currentDownloader = pub.getDownloader();		
		if(currentDownloader != null)
		{
			currentDownloader.addDownloadObserver(liv);	
			liv.setPublicationDownloader(currentDownloader);
		}
		// configure runs after the downloader is attached, so the row sees the current downloader
		// when it sets itself up.
		liv.configure(pub);
		
		liv.getTitleTextView().setText(pub.getName());

		Resources res = context.getResources();
		final int dw = res.getDimensionPixelSize(R.dimen.library_item_width);
		final int dh; //item image height, not used for loading
		
		//On tablets images/thumbnails have max fixed height
		if (res.getBoolean(com.brisanor.android.cmn.R.bool.is_large_layout))
			dh = res.getDimensionPixelSize(R.dimen.library_item_image_height);
		else
			dh = res.getDimensionPixelSize(R.dimen.library_item_height);			


		final boolean isLargeLayout = context.getResources().getBoolean(com.brisanor.android.cmn.R.bool.is_large_layout);
		
		
		{
			// AQuery loads the URL with memory and file caching, a target width of dw, no fallback
			// image (0), and this callback.
			aquery.id(liv.getCoverImageView()).image(
					pub.getCoverImageURL(), true, true, dw, 0 ,new BitmapAjaxCallback() {
		            

						
		            
		            @Override
		      	    protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {   
		            	// The superclass call puts the bitmap into the ImageView; the layout below
		            	// runs only for a bitmap that loaded.
		            	super.callback(url, iv, bm, status);
		            
		            	//nothing to lay out if the image failed to load
		            	if(bm == null)
		            		return;
		            
		            	//get bitmap width and height
		            	int bW = bm.getWidth();
		            	int bH = bm.getHeight();
		            	
		            	// The measured size can be 0 if the view has not been laid out yet.
		            	int ivW = iv.getMeasuredWidth();
		            	int ivH = iv.getMeasuredHeight();
		            	
		            	// Determine how much to scale: the dimension requiring less scaling is
		            	  // closer to the its side. This way the image always stays inside your
		            	  // bounding box AND either x/y axis touches it.  
		            	  float xScale = ((float) ivW) / bW;
		            	  float yScale = ((float) ivH) / bH;
		            	  
		            	  // A zero measured size gives a scale of 0, which is replaced by 1 so the
		            	  // bitmap keeps its own size instead of collapsing.
		            	  if(xScale <= 0) xScale = 1;
		            	  if(yScale <= 0) yScale = 1;  		            	    
		            	  
		            	  // The smaller factor wins, e.g. view 200x300 and bitmap 400x500 give
		            	  // xScale 0.5 and yScale 0.6, so scale is 0.5 and the cover is 200x250.
		            	  float scale = (xScale <= yScale) ? xScale : yScale;
		            	  
		            	  	  
		            	  // Adding 0.5 before truncating rounds to the nearest pixel.
		            	  int scaleW = (int)(bW * scale + 0.5f);
		            	  int scaleH = (int)(bH * scale + 0.5f);		            	  
		            	  
		            	  ViewGroup.LayoutParams lp;
		            	  // Image is aligned to the bottom and centered horizontally
		            	  int top = (ivH - scaleH);
		            	  int left = (ivW - scaleW) / 2;
		            	  iv.setPadding(0,  top, 0,  0);
		            	  
		            	  lp = liv.getTextProgressBar().getLayoutParams();
		            	  // On large layouts only, the progress bar takes the cover's width and is
		            	  // centred vertically on it, e.g. with a 20-pixel bar y = (250 - 20) / 2
		            	  // + 50 = 165.
		            	  if(lp != null && isLargeLayout)
		            	  {
		            		  lp.width = scaleW;
		            	  
		            		  int y = (((scaleH  - liv.getTextProgressBar().getHeight()) / 2) + top);		            	  
		            		  liv.getTextProgressBar().setY(y);
		            		  liv.getTextProgressBar().setX(left);
		            	  }
		            	  
		            	  ImageView imv = liv.getCoverShadowImageView();
		            	  if(imv != null)
		            		  lp = imv.getLayoutParams();
		            	  else lp = null;
		            	  
	        	
		            	  
		            	  // The shadow takes the cover's width; on small layouts it also sits at
		            	  // the cover's left edge just below it, at top + scaleH.
		            	  if(lp != null && imv != null)
		            	  {
		            		  lp.width = scaleW;
		            		  imv.setVisibility(android.view.View.VISIBLE);
		            		  
		            		  if(!isLargeLayout )
		            		  {
		            			  imv.setX(left);
		            			  imv.setY(top + scaleH);
		            		  }
		            	  }
		            	  
		            	  imv = liv.getCoverLeftLensImageView();
		            	  
		            	  if(imv != null)
		            		  lp = imv.getLayoutParams();
		            	  else lp = null;
		            	  
		            	  // The left lens spans the cover's height and sits at its top-left
		            	  // corner.
		            	  if(lp !=null && imv!= null) {
		            		  lp.height = scaleH;
		            		  imv.setX(left);
		            		  imv.setY(top);
		            		  imv.setVisibility(android.view.View.VISIBLE);
		            		  
		            	  }
		            	  
		            	  imv = liv.getCoverTopRightLensImageView();
		            	  if(imv != null)
		            		  lp = imv.getLayoutParams();
		            	  else lp = null;		            	  
		            	  
		            	  // The top-right lens spans the cover's width and is also placed at the
		            	  // cover's top-left corner.
		            	  if(lp  != null && imv != null)
		            	  {
		            		  lp.width = scaleW;
		            		  imv.setY(top);	
		            		  imv.setX(left);
		            		  imv.setVisibility(android.view.View.VISIBLE);
		            		  
		            	  }	  
		            	  
		            	  if(liv.getActionGroup() != null)
		            		  lp = liv.getActionGroup().getLayoutParams();
		            	  else lp = null;
		            	  
		            	  if(lp != null && isLargeLayout)
		            	  {
		            		  lp.width=  scaleW;
		            	  }
		            	  
		            	  
		            	  
		            	  
		            	  
		            	  // The download overlay matches the cover's size and x position; its y is
		            	  // not changed here.
		            	  lp = liv.getDownloadOverlay().getLayoutParams();		            	
		            	  if(lp != null)
		            	  {
		            		  lp.width=  scaleW;
		            		  lp.height = scaleH;
		            		  liv.getDownloadOverlay().setX(left);                	          
		            	  }
		            	  
		            	  lp = liv.getCoverHighlightOverlay().getLayoutParams();		            	  
		            	  if(lp != null)
		            	  {
		            		  lp.width = scaleW;
		            		  lp.height = scaleH;
		            		  
		            		  liv.getCoverHighlightOverlay().setX(left);
		            		  // The highlight overlay's y is moved onto the cover only on small
		            		  // layouts.
		            		  if(!isLargeLayout)
		            			  liv.getCoverHighlightOverlay().setY(top);
		            	  }
		            	  
		            	  if(liv.getFlagText().getLayoutParams() != null)
		            	  {
		            		  //align to bottom
		            		  // Puts the flag near the cover's bottom, lifted by its own measured
		            		  // height plus the padding dimen.
		            		  int y = scaleH - liv.getFlagText().getMeasuredHeight() - context.getResources().getDimensionPixelSize(com.brisanor.android.cmn.R.dimen.sandbox_flag_padding_bottom); 
		            		  liv.getFlagText().setY(y);
		            		  liv.getFlagText().setX(left);
		            	  }
		            	  
		            	  
		            	  lp = liv.getSandboxOverlay().getLayoutParams();		            	  
		            	  if(lp != null)
		            	  {
		            		  lp.width = scaleW;
		            		  lp.height = scaleH;		            		 
		            		  
		            		  if(!isLargeLayout)
		            			  liv.getSandboxOverlay().setY(top);              
		            		  
		            		  liv.getSandboxOverlay().setX(left);     		                
		            	  }
		            	  
		            	  // Reached only when a bitmap arrived, and only after every overlay has
		            	  // its size and position.
		            	  liv.setVisibilityOverlays(View.VISIBLE);
		            }
					
		            
		        }
		 );	
			
		}

		
		// The row is returned before the cover loads; all sizing and positioning happens later in
		// the callback.
		return (liv);
	}

}
