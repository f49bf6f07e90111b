package com.brisanor.android.cmn.ui.interactivity;

import com.brisanor.android.cmn.ui.zones.ZoneView;

/**
 * A zone told by its IExclusivePlaybackMonitor that a zone (possibly itself) started or stopped
 * an exclusive playback.
 */
public interface IExclusivePlaybackNotify
{
	/**
	 * host can be the zone being told.
	 */
	void onExclusivePlaybackStart(ZoneView host);

	void onExclusivePlaybackStop(ZoneView host);
}
