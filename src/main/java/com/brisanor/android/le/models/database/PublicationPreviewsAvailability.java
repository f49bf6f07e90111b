package com.brisanor.android.le.models.database;

/**
 * Whether the previews of a publication are stored; UNKNOWN until they were downloaded
 */
public enum PublicationPreviewsAvailability
{
	/**
	 * fromInt maps stored numbers back by these values, so they must stay unique and unchanged.
	 */
	UNKNOWN                 (0),
	AVAILABLE               (1),
	NOT_AVAILABLE           (2);

	private final int intValue;
	PublicationPreviewsAvailability(int toInt_)
	{
		intValue = toInt_;
	}

	public Integer toInt() { return intValue; }

	/**
	 * Linear scan over all constants; any value without a match yields UNKNOWN rather than null.
	 */
	public static PublicationPreviewsAvailability fromInt(int value)
	{
		for(PublicationPreviewsAvailability v : values())
			if(v.toInt() == value)
				return v;

		return UNKNOWN;
	}
}
