/*
 * Empty marker class with no state; only its type carries meaning.
 */
package com.brisanor.android.le.events;

public class InfoScreenEvent {

	public InfoScreenEvent(){
	}
}
