package com.brisanor.android.le.models.database;

/**
 * How a publication or subscription interval was acquired. The string is sent to the content
 * server as purchase_type when the publication is downloaded.
 */
public enum PurchaseType
{
	/**
	 * The strings are sent to the server and must stay as they are. The ints are stored through
	 * SubscriptionInterval.setPurchaseTypeEnum, so they must stay unique and unchanged. NONE sends
	 * an empty string.
	 */
	NONE                    ("",                      0),
	FREE                    ("Free",                  1),
	SANDBOX                 ("Sandbox",               2),
	MARKET_NON_CONSUMABLE   ("MarketNonConsumable",   3),
	MARKET_SUBSCRIPTION     ("MarketSubscription",    4),
	EXTERNAL_NON_CONSUMABLE ("ExternalNonConsumable", 5),
	EXTERNAL_SUBSCRIPTION   ("ExternalSubscription",  6),
	SAMSUNG_NON_CONSUMABLE  ("SamsungNonConsumable",  7),
	SAMSUNG_SUBSCRIPTION    ("SamsungSubscription",   8);

	private final String stringValue;
	private final int intValue;
	PurchaseType(String toString_, int toInt_)
	{
		stringValue = toString_;
		intValue = toInt_;
	}

	public Integer toInt() { return intValue; }
	/**
	 * This returns the server string, not the constant name. NONE prints as empty, and
	 * valueOf(toString()) does not round-trip.
	 */
	@Override public String toString() { return stringValue; }

	/**
	 * Linear scan over all constants; any value without a match yields NONE rather than null.
	 */
	public static PurchaseType fromInt(int value)
	{
		for(PurchaseType v : values())
			if(v.toInt() == value)
				return v;

		return NONE;
	}
}
