/*
 * Fieldless marker type; constructing it takes no arguments and stores nothing.
 */
package com.brisanor.android.le.events;

public class PreviewCloseEvent {


	public PreviewCloseEvent() {
	}
}
