package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

/**
 * Page element that opens the document file src (absolute path) in another app.
 */
public class AttachedDocumentVO extends PageElementVO implements IEntry {

	/**
	 * The constructor does not set it; it is null until assigned.
	 */
	public FrameVO frameVO;

	public String src;

	public AttachedDocumentVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive) {

		super(uid, id, zOrder, title, icon, interactive);
	}

	/**
	 * Returns the field as it stands, which may be null.
	 */
	public FrameVO getFrameVO() {

		return frameVO;
	}
}
