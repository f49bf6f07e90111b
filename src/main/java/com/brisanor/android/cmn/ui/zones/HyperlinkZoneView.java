package com.brisanor.android.cmn.ui.zones;

import android.content.Context;

import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;

/**
 * Zone that links to a web address; a tap asks the listener to open it.
 */
public class HyperlinkZoneView extends TapZoneView {

	public HyperlinkZoneView(Context context) {
		super(context);
	}

	@Override
	protected void onTapped() {
		if (onInteractiveViewListener instanceof OnHyperLinkListener) {
			((OnHyperLinkListener) onInteractiveViewListener).onSelected((HyperLinkVO) getData());
		}
	}

	public interface OnHyperLinkListener extends OnInteractiveViewListener {
		void onSelected(HyperLinkVO vo);
	}
}
