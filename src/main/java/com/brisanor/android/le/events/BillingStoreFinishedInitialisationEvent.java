/*
 * Holds one public boolean success flag, set by its constructor.
 */
package com.brisanor.android.le.events;

public class BillingStoreFinishedInitialisationEvent {
	
	public boolean success;
	
	public BillingStoreFinishedInitialisationEvent(boolean success){
		this.success = success;
	}
}
