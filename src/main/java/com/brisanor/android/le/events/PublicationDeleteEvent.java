/*
 * Carries the Publication it concerns in a public field given to the constructor.
 */
package com.brisanor.android.le.events;

import com.brisanor.android.le.models.database.Publication;

public class PublicationDeleteEvent {

	public Publication publication;
	
	public PublicationDeleteEvent(Publication publication){
		this.publication = publication;
	}
}
