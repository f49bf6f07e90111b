/*
 * Holds a success flag and an int count of changes, both public.
 */
package com.brisanor.android.le.events;

public class SyncEvent {

	public boolean success;
	public int changesCount;

	public SyncEvent(boolean success, int changesCount) {
		this.success = success;
		this.changesCount = changesCount;
	}
}
