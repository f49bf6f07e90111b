/*
 * Describes a video element with a source, playback flags and a frame. `clone` gives a shallow
 * copy. The nested wrapper serialises the element through an Android `Parcel`: it writes the base
 * fields, then seven packed flags, the source and the frame, and reads them back in the same
 * order. Equality is by uid among `VideoVO` instances.
 */
package com.brisanor.android.cmn.models.interactivity;

import android.os.Parcel;
import android.os.Parcelable;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

public class VideoVO extends PageElementVO implements IEntry {

	public boolean onStage;
	public String src;
	public boolean external;
	public boolean loop;
	public boolean autoplay;
	public boolean exclusivePlayback;
	public FrameVO frameVO;

	public VideoVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive) {
		super(uid, id, zOrder, title, icon, interactive);
	}

	public FrameVO getFrameVO() {
		return frameVO;
	}

	/**
	 * Copies every field into a new instance. `frameVO` is shared, so changing its coordinates
	 * through the clone also moves the original.
	 */
	public VideoVO clone() {
		VideoVO res = new VideoVO(uid, id, zOrder, title, icon, interactive);
		res.src = this.src;
		res.external = this.external;
		res.loop = this.loop;
		res.autoplay = this.autoplay;
		res.exclusivePlayback = this.exclusivePlayback;
		res.onStage = this.onStage;
		res.frameVO = this.frameVO;
		return res;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof VideoVO) {
			VideoVO vo = (VideoVO) o;
			return vo.uid == uid;
		}
		return false;
	}

	/**
	 * Wraps a `VideoVO` for transport in a `Parcel`. The write order in `writeToParcel` and the
	 * read order in the `Parcel` constructor have to stay identical.
	 */
	public static class VideoVOParcelable implements Parcelable {

		public static final Parcelable.Creator<VideoVOParcelable> CREATOR = new Parcelable.Creator<VideoVOParcelable>() {
			@Override
			public VideoVOParcelable createFromParcel(Parcel source) {

				return new VideoVOParcelable(source);
			}

			@Override
			public VideoVOParcelable[] newArray(int size) {

				return new VideoVOParcelable[size];
			}
		};

		private VideoVO mData;

		public VideoVO getData() {

			return mData;
		}

		public VideoVOParcelable(VideoVO data) {

			mData = data;
		}

		public VideoVOParcelable(Parcel source) {

			int uid = source.readInt();
			int id = source.readInt();
			int zOrder = source.readInt();
			String title = source.readString();
			// The length of 7 matches the flags written in `writeToParcel`, in this order: icon,
			// interactive, onStage, external, loop, autoplay, exclusivePlayback.
			boolean[] arr = new boolean[7];
			source.readBooleanArray(arr);
			boolean icon = arr[0];
			boolean interactive = arr[1];
			boolean onStage = arr[2];

			mData = new VideoVO(uid, id, zOrder, title, icon, interactive);
			mData.onStage = onStage;

			boolean external = arr[3];
			boolean loop = arr[4];
			boolean autoplay = arr[5];
			boolean exclusivePlayback = arr[6];

			mData.external = external;
			mData.loop = loop;
			mData.autoplay = autoplay;
			mData.exclusivePlayback = exclusivePlayback;

			mData.src = source.readString();

			// `writeToParcel` always writes a frame wrapper, so `obj` is present. A video whose
			// frame was null is rebuilt with `FrameVO(0,0,0,0)`.
			Object obj = source.readValue(FrameVO.FrameVOParcelable.class.getClassLoader());
			FrameVO.FrameVOParcelable frameParcel = (FrameVO.FrameVOParcelable) obj;
			mData.frameVO =  frameParcel.getData();

		}

		@Override
		public int describeContents() {

			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

			// Write order: uid, id, zOrder, title, the flag array, src, frame. Adding a field
			// means changing both this method and the reading constructor at the same position.
			dest.writeInt(mData.uid);
			dest.writeInt(mData.id);
			dest.writeInt(mData.zOrder);
			dest.writeString(mData.title);

			boolean[] arr = { mData.icon, mData.interactive, mData.onStage, mData.external, mData.loop, mData.autoplay, mData.exclusivePlayback };

			dest.writeBooleanArray(arr);

			dest.writeString(mData.src);

			FrameVO.FrameVOParcelable frameParcel = new FrameVO.FrameVOParcelable(mData.frameVO);
			dest.writeValue(frameParcel);

		}

	}
}
