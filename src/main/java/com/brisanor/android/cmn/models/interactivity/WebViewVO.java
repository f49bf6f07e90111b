package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

/**
 * Describes an embedded web view element with a frame, a URL and a flag marking it as external,
 * and exposes the frame through `getFrameVO`.
 */
public class WebViewVO extends PageElementVO implements IEntry {
	public FrameVO frameVO;
	public boolean external;
	public String url;

	public WebViewVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive) {
		super(uid, id, zOrder, title, icon, interactive);
	}

	public FrameVO getFrameVO() {
		return frameVO;

	}
}
