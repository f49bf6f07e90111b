/*
 * Holds an integer rectangle given as origin plus size. It converts to an Android `Rect` and
 * serves as its own frame entry. The nested wrapper writes the four integers to a `Parcel` and
 * reads them back, so any element that embeds a frame can serialise it.
 */
package com.brisanor.android.cmn.models.publication;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.brisanor.android.cmn.parsers.IEntry;

public class FrameVO implements IEntry {

	public int x;
	public int y;
	public int width;
	public int height;
	
	public FrameVO(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public Rect toRect() {
		// `Rect` takes right and bottom edges, so size is added to the origin. For example, x=10
		// and width=30 give left 10 and right 40.
		return new Rect(this.x, this.y, this.x + this.width, this.y + this.height);
	}
	
	public FrameVO getFrameVO() {
		return this;
	}
	
	public static class FrameVOParcelable implements Parcelable {

		public static final Parcelable.Creator<FrameVOParcelable> CREATOR = new Parcelable.Creator<FrameVOParcelable>() {
			@Override
			public FrameVOParcelable createFromParcel(Parcel source) {

				return new FrameVOParcelable(source);
			}

			@Override
			public FrameVOParcelable[] newArray(int size) {

				return new FrameVOParcelable[size];
			}
		};

		private FrameVO mData;

		public FrameVO getData() {

			return mData;
		}

		public FrameVOParcelable(FrameVO data) {

			mData = data;
		}

		public FrameVOParcelable(Parcel source) {

			// Java evaluates arguments from left to right, so the four reads land in x, y, width,
			// height, the same order as `writeToParcel`.
			mData = new FrameVO(source.readInt(), source.readInt(), source.readInt(), source.readInt());
		}

		@Override
		public int describeContents() {

			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

			// A null frame is written as four zeros, so after a round trip it becomes a zero-sized
			// frame rather than null.
			dest.writeInt(mData != null ? mData.x : 0);
			dest.writeInt(mData != null ? mData.y : 0);
			dest.writeInt(mData != null ? mData.width : 0);
			dest.writeInt(mData != null ? mData.height : 0);

		}

	}
	
}
