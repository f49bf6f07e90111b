package com.brisanor.android.cmn.models.publication;

import android.os.Parcel;
import android.os.Parcelable;

import com.brisanor.android.cmn.parsers.IEntry;

/**
 * Describes one image: its source, description, pixel width and height, and an optional frame. The
 * nested wrapper writes these to a `Parcel` and reads them back, and `ImageSequenceVO` relies on
 * it for its image list.
 */
public class ImageVO implements IEntry {

	public String src;
	public String description;
	public int width;
	public int height;
	public FrameVO frameVO;

	/**
	 * The argument order (src, width, height, description, frame) differs from the order the
	 * fields are declared in. The reading constructor passes them in this argument order.
	 */
	public ImageVO(String src, int width, int height, String description, FrameVO frameVO) {

		this.src = src;
		this.width = width;
		this.height = height;
		this.frameVO = frameVO;
		this.description = description;
	}

	public FrameVO getFrameVO() {

		return frameVO;
	}

	public static class ImageVOParcelable implements Parcelable {

		public static final Parcelable.Creator<ImageVOParcelable> CREATOR = new Parcelable.Creator<ImageVOParcelable>() {
			@Override
			public ImageVOParcelable createFromParcel(Parcel source) {

				return new ImageVOParcelable(source);
			}

			@Override
			public ImageVOParcelable[] newArray(int size) {

				return new ImageVOParcelable[size];
			}
		};

		private ImageVO mData;

		public ImageVO getData() {

			return mData;
		}

		public ImageVOParcelable(ImageVO data) {

			mData = data;
		}

		public ImageVOParcelable(Parcel source) {

			String src = source.readString();
			int width = source.readInt();
			int height = source.readInt();
			String description = source.readString();

			// The frame is unwrapped only when a `FrameVOParcelable` is present. Otherwise
			// `frameVO` stays null. `writeToParcel` below always writes a wrapper, so a null frame
			// usually returns as zeros.
			Object obj = source.readValue(FrameVO.FrameVOParcelable.class.getClassLoader());
			FrameVO frameVO = null;
			if(obj != null && obj instanceof FrameVO.FrameVOParcelable) {
				FrameVO.FrameVOParcelable frameParcel = (FrameVO.FrameVOParcelable) obj;
				frameVO = frameParcel.getData();
			}

			mData = new ImageVO(src, width, height, description, frameVO);
		}

		@Override
		public int describeContents() {

			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

			// Order: src, width, height, description, frame. It must match the reads in the
			// `Parcel` constructor one for one.
			dest.writeString(mData.src);
			dest.writeInt(mData.width);
			dest.writeInt(mData.height);
			dest.writeString(mData.description);
			FrameVO.FrameVOParcelable frameParcel = new FrameVO.FrameVOParcelable(mData.frameVO);
			dest.writeValue(frameParcel);

		}

	}

}
