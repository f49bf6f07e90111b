package com.brisanor.android.le.models.database;

/**
 * Download state of a publication. Stored numbers must not be renumbered.
 */
public enum PublicationDownloadState
{
	NONE                    (0),
	WAITING                 (1),
	DELETING                (2),
	DOWNLOADING             (3),
	UNPACKING               (4),
	FINISHED                (5),
	CANCELED                (6),
	ERROR                   (7);

	private final int intValue;
	PublicationDownloadState(int toInt_)
	{
		intValue = toInt_;
	}

	/**
	 * Returns the number that is stored in the DOWNLOAD_STATE column.
	 */
	public Integer toInt() { return intValue; }

	/**
	 * Linear scan over all constants; any value without a match yields NONE rather than null.
	 */
	public static PublicationDownloadState fromInt(int value)
	{
		// A stored number with no matching constant reads as NONE, not as an error.
		for(PublicationDownloadState v : values())
			if(v.toInt() == value)
				return v;

		return NONE;
	}
}
