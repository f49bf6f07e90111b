/*
 * Wraps the Publication passed to its constructor in a public, mutable field.
 */
package com.brisanor.android.le.events;

import com.brisanor.android.le.models.database.Publication;

public class PublicationReadEvent {

	public Publication publication;

	public PublicationReadEvent(Publication publication) {
		this.publication = publication;
	}
}
