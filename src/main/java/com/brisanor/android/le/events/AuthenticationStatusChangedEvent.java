/*
 * Holds one public boolean, set at construction, for the logged-in state.
 */
package com.brisanor.android.le.events;

public class AuthenticationStatusChangedEvent {

	public boolean isUserLoggedIn;
	
	public AuthenticationStatusChangedEvent(boolean isUserLoggedIn){
		this.isUserLoggedIn = isUserLoggedIn;
	}
}
