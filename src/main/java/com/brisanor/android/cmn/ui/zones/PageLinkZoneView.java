package com.brisanor.android.cmn.ui.zones;

import android.content.Context;

import com.brisanor.android.cmn.models.interactivity.PageLinkVO;

/**
 * Zone that links to another page of the publication; a tap asks the listener to go there.
 */
public class PageLinkZoneView extends TapZoneView {

	public PageLinkZoneView(Context context) {
		super(context);
	}

	@Override
	protected void onTapped() {
		if (onInteractiveViewListener instanceof OnPageLinkListener) {
			((OnPageLinkListener) onInteractiveViewListener).onPageLinkSelected((PageLinkVO) getData());
		}
	}

	public interface OnPageLinkListener extends OnInteractiveViewListener {
		void onPageLinkSelected(PageLinkVO vo);
	}
}
