/*
 * Base for every element placed on a page. It holds an identifier pair, a stacking order, a title
 * and two flags. Subclasses that have a position override `getFrameVO`. Equality and hash code
 * both come only from uid.
 */
package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

public class PageElementVO implements IEntry {

	public int uid;

	public int id;

	public int zOrder;

	public String title;

	public boolean icon;

	public boolean interactive;

	public PageElementVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive) {

		this.uid = uid;
		this.id = id;
		this.zOrder = zOrder;
		this.title = title;
		this.icon = icon;
		this.interactive = interactive;
	}

	/**
	 * Returns null here. Element types that carry a frame override this to return their own.
	 */
	public FrameVO getFrameVO() {

		return null;
	}

	/**
	 * Any two page elements with the same uid are equal here, and `hashCode` returns that uid, so
	 * they collapse into one entry in hash sets and maps.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof PageElementVO) {
			PageElementVO vo = (PageElementVO) o;
			return vo.uid == this.uid;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return uid;
	}
}
