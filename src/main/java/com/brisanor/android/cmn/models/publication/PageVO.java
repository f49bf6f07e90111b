package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.adapters.TextSearchAdapter;
import com.brisanor.android.cmn.parsers.IEntry;

import java.util.Observable;

/**
 * Describes one page: title, id, thumbnail, data, data path and owning category. It is an
 * `Observable`, so observers are told when a new text-search result is stored. Its frame comes
 * from the page data, and equality and hash use the id.
 */
public class PageVO extends Observable implements IEntry {
	private TextSearchAdapter.TextSearchResultVO textSearchLastResultVO;

	public TextSearchAdapter.TextSearchResultVO getTextSearchLastResultVO() {
		return textSearchLastResultVO;
	}

	public void setTextSearchResultVO(TextSearchAdapter.TextSearchResultVO textSearchResultVO) {
		textSearchLastResultVO = textSearchResultVO;
		// Setting null clears the stored result without notifying observers. `setChanged` must
		// come before `notifyObservers`, or the notification is skipped.
		if (textSearchLastResultVO != null) {

			setChanged();
			notifyObservers();
		}
	}

    public String title;

    public int id;

	public ThumbVO thumbVO;

	public PageDataVO dataVO;

	public DataPathVO dataPathVO;

	public CategoryVO categoryVO;

	public PageVO(String title, int id, ThumbVO thumbVO, DataPathVO dataPathVO) {
		this.title = title;
		this.id = id;
		this.thumbVO = thumbVO;
		this.dataPathVO = dataPathVO;
	}

	public FrameVO getFrameVO() {
		return this.dataVO == null ? null : this.dataVO.frameVO;
	}

	/**
	 * Pages are equal when their ids match, and `hashCode` returns the same id, so the two stay
	 * consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof PageVO) {
			PageVO vo = (PageVO) o;
			return vo.id == this.id;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
