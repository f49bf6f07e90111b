package com.brisanor.android.le.events;

/**
 * Reports whether store initialisation succeeded; success is false on failure.
 */
public class BillingStoreFinishedInitialisatoinEvent {
	
	public boolean success;
	
	public BillingStoreFinishedInitialisatoinEvent(boolean success){
		this.success = success;
	}
}
