package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;

/**
 * Holds a publication's base path plus lists of categories and topics. It reports whether any
 * category has a title, and takes its frame from the first category.
 */
public class PublicationVO implements IEntry {

    public String basePath;
    public ArrayList<IEntry> categories;
    public ArrayList<IEntry> topics;

    public PublicationVO(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Every entry in `categories` is cast to `CategoryVO`, so any other type throws. The method
     * returns true as soon as one title is non-null and non-empty. It returns false when the list
     * is null, empty or untitled.
     */
    public boolean isCategories() {
        boolean res = false;

        if (this.categories != null) {
            for (IEntry entry : this.categories) {
				CategoryVO categoryVO = (CategoryVO) entry;

                if (categoryVO.title != null && categoryVO.title.length() > 0) {
                    res = true;
                    break;
                }
            }
        }

        return res;
    }

    public FrameVO getFrameVO() {

		// Returns null only when the list is null. An empty list makes `get(0)` throw
		// `IndexOutOfBoundsException`.
		return this.categories == null ? null :
			this.categories.get(0).getFrameVO();
	}
}
