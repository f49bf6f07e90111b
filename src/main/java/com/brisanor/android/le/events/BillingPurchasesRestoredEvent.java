/*
 * Empty marker with no fields; receivers can act only on its type.
 */
package com.brisanor.android.le.events;

public class BillingPurchasesRestoredEvent {

	public BillingPurchasesRestoredEvent(){
	}
}
