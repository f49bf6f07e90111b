package com.brisanor.android.le.models.database;

/**
 * Where a publication record comes from
 */
public enum PublicationOrigin
{
	/**
	 * These numbers are stored in the ORIGIN column, so keep them fixed.
	 */
	UNKNOWN                 (0),
	CONTENT_SERVER          (1);

	private final int intValue;
	PublicationOrigin(int toInt_)
	{
		intValue = toInt_;
	}

	public Integer toInt() { return intValue; }

}
