/*
 * Holds one Publication in a public field, assigned by the constructor.
 */
package com.brisanor.android.le.events;

import com.brisanor.android.le.models.database.Publication;

public class PublicationPreviewEvent {

	public Publication publication;
	
	public PublicationPreviewEvent(Publication publication){
		this.publication = publication;
	}
}
