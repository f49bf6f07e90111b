/*
 * Lists the subscription types, each with a string code and an integer code that map stored or
 * received values back to a constant. Both lookups fall back to UNKNOWN, and getDurationInSeconds
 * gives the length of the timed types.
 */
package com.brisanor.android.le.models.database;

/**
 * Supported type of library subscriptions
 */
public enum SubscriptionType
{
	UNKNOWN		 ("",      0),
	FREE         ("Free",  1),
	ONE_WEEK     ("1Week", 2),
	ONE_MONTH    ("1Month",3),
    TWO_MONTHS   ("2Months",4),
    THREE_MONTHS ("3Months",5),
    SIX_MONTHS	 ("6Months",6),
    ONE_YEAR	 ("1Year",7),
    PRINT        ("Print", 100);
	
	private final String stringValue;
	private final int intValue;
	SubscriptionType(String toString_, int toInt_)
	{
        stringValue = toString_;
        intValue = toInt_;
    }

	public Integer toInt() { return intValue; }
	@Override public String toString() { return stringValue; }
    /**
     * Returns duration of subscription in seconds
     * @return  subscription duration in seconds
     */
    public long getDurationInSeconds()
    {
        long i = 0;
        // Any type without a case, such as FREE or PRINT, keeps i at 0.
        switch (this)
        {
            case ONE_WEEK:
                // The L suffixes keep the product in long; 7 days give 604800 seconds.
                i= 7L * 24L * 60L * 60L;
                break;
            case ONE_MONTH:
                i= 31L * 24L * 60L * 60L;
                break;
            case TWO_MONTHS:
                i= 60L * 24L * 60L * 60L;
                break;
            case SIX_MONTHS:
                i= 183L * 24L * 60L * 60L;
                break;
            case ONE_YEAR:
                i = 366L * 24L * 60L * 60L;
                break;
        }

        return i;
    }

	
	public static SubscriptionType fromInt(int value)
	{
		// A linear scan over values(), so 100 maps to PRINT and an unmatched code such as 8 maps
		// to UNKNOWN.
		for(SubscriptionType v : values())
			if(v.toInt() == value)
				return v;
		
		return UNKNOWN;
	}
	
	public static SubscriptionType fromString(String value)
	{
		if(null != value)
		{
			// The match is exact and case-sensitive, so "free" does not find FREE; a null value
			// skips the scan.
			for (SubscriptionType v : values())
				if (v.toString().equals(value))
					return v;
		}
		
		return UNKNOWN;
	}
}
