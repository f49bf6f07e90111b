package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

/**
 * Page element that opens url; target "external" opens it in the system browser.
 */
public class HyperLinkVO extends PageElementVO implements IEntry {

	public FrameVO frameVO;

	/**
	 * Kept exactly as written in the data file; unlike a webView url, it is never put under the
	 * publication folder.
	 */
	public String url;

	public String target;

	public HyperLinkVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive) {

		super(uid, id, zOrder, title, icon, interactive);
	}

	public FrameVO getFrameVO() {

		return frameVO;
	}
}
