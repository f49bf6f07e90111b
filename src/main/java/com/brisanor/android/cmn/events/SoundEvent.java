package com.brisanor.android.cmn.events;

import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.ui.zones.SoundZoneView;

/**
 * Posted when a sound zone or a scoped sound changes its playback state.
 */
public class SoundEvent
{
    /**
     * The sound whose state changed, and the state it changed to. Neither is checked.
     */
    public SoundVO data;
    public SoundZoneView.SoundZoneState state;

    public SoundEvent(SoundVO data, SoundZoneView.SoundZoneState state)
    {
        this.data = data;
        this.state = state;
    }
}
