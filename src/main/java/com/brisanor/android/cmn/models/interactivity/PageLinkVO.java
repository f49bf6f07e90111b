/*
 * Describes a link element on a page. It adds a frame, a target string and an integer value to the
 * base fields, and exposes the frame through `getFrameVO`.
 */
package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

public class PageLinkVO extends PageElementVO implements IEntry {

	public FrameVO frameVO;

	public String target;

	public int value;

	public PageLinkVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive) {

		super(uid, id, zOrder, title, icon, interactive);
	}

	public FrameVO getFrameVO() {

		return frameVO;
	}
}
