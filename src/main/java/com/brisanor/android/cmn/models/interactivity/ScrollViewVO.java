package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.ContentSizeVO;
import com.brisanor.android.cmn.models.publication.ContentVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

/**
 * Describes a scrollable region on a page. It has separate vertical and horizontal scroll flags, a
 * bounce flag, a frame, a content size and the content itself. Only the frame is exposed through
 * `getFrameVO`, and equality comes from the base class by uid.
 */
public class ScrollViewVO extends PageElementVO implements IEntry {

	public boolean scrollsVertically;

	public boolean scrollsHorizontally;

	public boolean bounces;

	public FrameVO frameVO;

	public ContentSizeVO contentSizeVO;

	public ContentVO contentVO;

	public ScrollViewVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive) {

		super(uid, id, zOrder, title, icon, interactive);
	}

	public FrameVO getFrameVO() {

		return frameVO;
	}
}
