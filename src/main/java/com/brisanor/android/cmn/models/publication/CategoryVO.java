package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;

/**
 * Groups pages under a title. One constructor leaves the page list null until it is set.
 */
public class CategoryVO implements IEntry {

	public String title;
	public ArrayList<PageVO> pages;
	
	public CategoryVO(String title) {
		this.title = title;
	}
	
	public CategoryVO(String title, ArrayList<PageVO> pages) {
		this.title = title;
		this.pages = pages;
	}
	
	/**
	 * Uses the first page's frame. The result is null when the list is null or empty, or when that
	 * page has no data.
	 */
	public FrameVO getFrameVO() {
		return this.pages != null && this.pages.size()>0 ?
				this.pages.get(0).getFrameVO() : null;
	}

}
