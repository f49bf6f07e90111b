package com.brisanor.android.cmn.ui.zones;

import android.content.Context;

import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;

/**
 * Zone of a document attached to the page; a tap asks the listener to open it.
 */
public class AttachedDocumentZoneView extends TapZoneView {

	public AttachedDocumentZoneView(Context context) {
		super(context);
	}

	@Override
	protected void onTapped() {
		// A listener of another kind ignores the tap. The zone's data is taken to be an
		// AttachedDocumentVO.
		if (onInteractiveViewListener instanceof OnAttachedDocumentListener) {
			((OnAttachedDocumentListener) onInteractiveViewListener).onSelected((AttachedDocumentVO) getData());
		}
	}

	public interface OnAttachedDocumentListener extends OnInteractiveViewListener {
		void onSelected(AttachedDocumentVO vo);
	}
}
