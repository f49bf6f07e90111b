package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ScopeVO;
import com.brisanor.android.cmn.parsers.IEntry;

/**
 * Describes a sound element. It holds a source, flags for external loading, looping, autoplay and
 * exclusive playback, a frame and a scope, which limits where it applies.
 */
public class SoundVO extends PageElementVO implements IEntry {

	public String src;

	public boolean external;

	public boolean loop;

	public boolean autoplay;

	public boolean exclusivePlayback;

	public FrameVO frameVO;

	public ScopeVO scopeVO;

	public SoundVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive) {

		super(uid, id, zOrder, title, icon, interactive);
	}

	public FrameVO getFrameVO() {

		return frameVO;
	}

	/**
	 * Only another `SoundVO` with the same uid is equal. The inherited `hashCode` returns uid,
	 * which keeps the two consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof SoundVO) {
			SoundVO vo = (SoundVO) o;
			return vo.uid == this.uid;
		}
		return false;
	}
}
