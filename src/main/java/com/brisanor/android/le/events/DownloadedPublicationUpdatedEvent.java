/*
 * Wraps one Publication in a public field, set at construction and reassignable by any caller.
 */
package com.brisanor.android.le.events;

import com.brisanor.android.le.models.database.Publication;

public class DownloadedPublicationUpdatedEvent {

	public Publication publication;
	
	public DownloadedPublicationUpdatedEvent(Publication publication){
		this.publication = publication;
	}
}
