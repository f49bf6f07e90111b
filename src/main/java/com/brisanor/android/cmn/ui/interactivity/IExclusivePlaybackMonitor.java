package com.brisanor.android.cmn.ui.interactivity;

import com.brisanor.android.cmn.ui.zones.ZoneView;

/**
 * Keeps one playing zone at a time among its registered zones: a zone that starts or stops an
 * exclusive playback tells the monitor, which tells every registered zone.
 */
public interface IExclusivePlaybackMonitor
{
	/**
	 * A zone must be registered to hear of any playback.
	 */
	void registerNotify(IExclusivePlaybackNotify notify);

	void unregisterNotify(IExclusivePlaybackNotify notify);

	void notifyExclusivePlaybackStart(ZoneView host);

	/**
	 * Sent when the host's exclusive playback ends.
	 */
	void notifyExclusivePlaybackStop(ZoneView host);
}
