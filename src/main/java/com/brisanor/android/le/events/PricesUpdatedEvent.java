/*
 * Marker with no data; receivers learn nothing beyond its arrival.
 */
package com.brisanor.android.le.events;

public class PricesUpdatedEvent {

	public PricesUpdatedEvent(){
	}
}
