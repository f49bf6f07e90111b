/*
 * Describes an image-sequence page element: it adds display flags, a direction string, a frame, an
 * ordered image list and a starting index to the shared page-element fields. `clone` makes a
 * shallow copy. The nested wrapper writes and reads the element through an Android `Parcel` in one
 * fixed field order, handing each image to `ImageVO`'s wrapper and the frame to `FrameVO`'s
 * wrapper. Equality is by uid only.
 */
package com.brisanor.android.cmn.models.interactivity;

import android.os.Parcel;
import android.os.Parcelable;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;

public class ImageSequenceVO extends PageElementVO implements IEntry {

	public boolean onStage;

	public boolean continuous;

	public String direction;

	public boolean accelerometerEnabled;

	public FrameVO frameVO;

	public ArrayList<ImageVO> images;
	public int initialIndex;

	public ImageSequenceVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive) {
		super(uid, id, zOrder, title, icon, interactive);
	}

	/**
	 * Builds a new instance from the base fields and then copies each extra field. `frameVO` and
	 * `images` are shared references, so adding to or removing from the clone's image list also
	 * changes the original's list.
	 */
	public ImageSequenceVO clone() {

		ImageSequenceVO res = new ImageSequenceVO(this.uid, this.id, this.zOrder, this.title, this.icon, this.interactive);
		res.onStage = this.onStage;
		res.continuous = this.continuous;
		res.direction = this.direction;
		res.accelerometerEnabled = this.accelerometerEnabled;
		res.frameVO = this.frameVO;
		res.images = this.images;
		res.initialIndex = this.initialIndex;

		return res;
	}

	public FrameVO getFrameVO() {

		return frameVO;
	}

	/**
	 * Wraps an `ImageSequenceVO` so it can cross a `Parcel`. Writing uses the wrapped object, and
	 * reading rebuilds a new one through the `Parcel` constructor.
	 */
	public static class ImageSequenceVOParcelable implements Parcelable {

		public static final Parcelable.Creator<ImageSequenceVOParcelable> CREATOR = new Parcelable.Creator<ImageSequenceVOParcelable>() {
			@Override
			public ImageSequenceVOParcelable createFromParcel(Parcel source) {

				return new ImageSequenceVOParcelable(source);
			}

			@Override
			public ImageSequenceVOParcelable[] newArray(int size) {

				return new ImageSequenceVOParcelable[size];
			}
		};

		private ImageSequenceVO mData;

		public ImageSequenceVO getData() {

			return mData;
		}

		public ImageSequenceVOParcelable(ImageSequenceVO data) {

			mData = data;
		}

		public ImageSequenceVOParcelable(Parcel source) {

			// The read order must match writeToParcel exactly: uid, id, zOrder, title, flag array,
			// direction, image count, image array, frame, initial index.
			int uid = source.readInt();
			int id = source.readInt();
			int zOrder = source.readInt();
			String title = source.readString();
			// The length of 5 has to match the five flags packed in `writeToParcel`, in this
			// order: icon, interactive, onStage, continuous, accelerometerEnabled.
			boolean[] arr = new boolean[5];
			source.readBooleanArray(arr);
			boolean icon = arr[0];
			boolean interactive = arr[1];
			boolean onStage = arr[2];

			mData = new ImageSequenceVO(uid, id, zOrder, title, icon, interactive);
			mData.onStage = onStage;

			boolean continuous = arr[3];
			boolean accelerometerEnabled = arr[4];

			mData.continuous = continuous;
			mData.accelerometerEnabled = accelerometerEnabled;

			mData.direction = source.readString();

			// The count still has to be read, because `writeToParcel` writes it just before the
			// array and the stream position would otherwise drift.
			int size = source.readInt();
			Parcelable[] parcelables = new Parcelable[size];
			parcelables = source.readParcelableArray(ImageVO.ImageVOParcelable.class.getClassLoader());
			ArrayList<ImageVO> images = new ArrayList<ImageVO>();
			// Each element is cast to `ImageVOParcelable` and unwrapped, so the list keeps the
			// order in which the images were written.
			for (Parcelable parcelable : parcelables) {
				ImageVO.ImageVOParcelable imageVOParcelable = (ImageVO.ImageVOParcelable) parcelable;
				images.add(imageVOParcelable.getData());
			}
			mData.images = images;

			// The frame was written with `writeValue` as a wrapper, so it is read back the same
			// way and unwrapped. A missing frame in the source comes back as a zero-sized frame,
			// not as null.
			Object obj = source.readValue(FrameVO.FrameVOParcelable.class.getClassLoader());
			FrameVO.FrameVOParcelable frameParcel = (FrameVO.FrameVOParcelable) obj;
			mData.frameVO = frameParcel.getData();
			mData.initialIndex = source.readInt();
		}

		@Override
		public int describeContents() {

			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

			dest.writeInt(mData.uid);
			dest.writeInt(mData.id);
			dest.writeInt(mData.zOrder);
			dest.writeString(mData.title);

			boolean[] arr = { mData.icon, mData.interactive, mData.onStage, mData.continuous, mData.accelerometerEnabled };

			dest.writeBooleanArray(arr);

			dest.writeString(mData.direction);

			// `images` must be non-null here, because `size()` is called on it directly. Each
			// image is wrapped in the same order as the list.
			ImageVO.ImageVOParcelable[] images = new ImageVO.ImageVOParcelable[mData.images.size()];
			int index = 0;
			for (ImageVO imageVO : mData.images) {
				ImageVO.ImageVOParcelable parcel = new ImageVO.ImageVOParcelable(imageVO);
				images[index] = parcel;
				index++;
			}
			dest.writeInt(images.length);
			dest.writeParcelableArray(images, flags);

			// If `frameVO` is null, the frame wrapper writes four zeros, so the reader gets
			// `FrameVO(0,0,0,0)`.
			FrameVO.FrameVOParcelable frameParcel = new FrameVO.FrameVOParcelable(mData.frameVO);
			dest.writeValue(frameParcel);
			dest.writeInt(mData.initialIndex);
		}

	}

	/**
	 * Only another `ImageSequenceVO` with the same uid is equal. The inherited `hashCode` also
	 * returns uid, so the two agree.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof ImageSequenceVO) {
			ImageSequenceVO vo = (ImageSequenceVO) o;
			return vo.uid == this.uid;
		}
		return false;
	}

}
