/*
 * Empty marker type; it holds no fields and its constructor does nothing.
 */
package com.brisanor.android.le.events;

public class SubscriptionDialogEvent {

	public SubscriptionDialogEvent(){
	}
}
