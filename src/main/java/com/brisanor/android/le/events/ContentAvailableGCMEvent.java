/*
 * Carries an Android Context in a public field for its receiver.
 */
package com.brisanor.android.le.events;

import android.content.Context;

public class ContentAvailableGCMEvent {

	public Context context;

	public ContentAvailableGCMEvent(Context context) {
		this.context = context;
	}
}
