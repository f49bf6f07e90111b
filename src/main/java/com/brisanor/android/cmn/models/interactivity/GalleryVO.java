/*
 * Holds a gallery page element: its frame, its image list and the index of the image on show.
 * GalleryParcelable writes these into a Parcel and rebuilds them in the same field order. Each
 * ImageVO travels as an ImageVOParcelable and the frame as a FrameVOParcelable, with their class
 * loaders used on the reading side.
 */
package com.brisanor.android.cmn.models.interactivity;

import android.os.Parcel;
import android.os.Parcelable;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;

/**
 * Page element that shows a set of images one at a time; its Parcelable wrapper carries it to the
 * full-screen gallery.
 */
public class GalleryVO extends PageElementVO implements IEntry {

	public FrameVO frameVO;

	public ArrayList<ImageVO> images;

	/** The image the zone shows when tapped, where the full-screen gallery opens. */
	public int currentIndex;

	public GalleryVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive) {

		super(uid, id, zOrder, title, icon, interactive);
	}

	public FrameVO getFrameVO() {

		return frameVO;
	}

	public static class GalleryParcelable implements Parcelable {

		/**
		 * Parcelable requires this static CREATOR so the system can rebuild the wrapper from a
		 * Parcel and make typed arrays of it.
		 */
		public static final Parcelable.Creator<GalleryParcelable> CREATOR = new Parcelable.Creator<GalleryParcelable>() {
			@Override
			public GalleryParcelable createFromParcel(Parcel source) {

				return new GalleryParcelable(source);
			}

			@Override
			public GalleryParcelable[] newArray(int size) {

				return new GalleryParcelable[size];
			}
		};

		private GalleryVO mData;

		public GalleryVO getData() {

			return mData;
		}

		public GalleryParcelable(GalleryVO data) {

			mData = data;
		}

		/**
		 * Read order matches writeToParcel: uid, id, zOrder, title, flags (icon, interactive),
		 * images, frame, current image.
		 */
		public GalleryParcelable(Parcel source) {

			int uid = source.readInt();
			int id = source.readInt();
			int zOrder = source.readInt();
			String title = source.readString();
			// readBooleanArray needs an array of the same length as the one written, so the 2 here
			// must match the two flags in writeToParcel.
			boolean[] arr = new boolean[2];
			source.readBooleanArray(arr);

			mData = new GalleryVO(uid, id, zOrder, title, arr[0], arr[1]);

			Parcelable[] parcelables = source.readParcelableArray(ImageVO.ImageVOParcelable.class.getClassLoader());
			ArrayList<ImageVO> images = new ArrayList<ImageVO>();
			// Each entry is unwrapped back into an ImageVO, so the list keeps the order in which
			// the images were written.
			for (Parcelable parcelable : parcelables) {
				images.add(((ImageVO.ImageVOParcelable) parcelable).getData());
			}
			mData.images = images;

			// The frame was written with writeValue, which records its Parcelable class name, so
			// it comes back as a FrameVOParcelable that is cast and unwrapped.
			Object obj = source.readValue(FrameVO.FrameVOParcelable.class.getClassLoader());
			mData.frameVO = ((FrameVO.FrameVOParcelable) obj).getData();
			mData.currentIndex = source.readInt();
		}

		@Override
		public int describeContents() {

			// No file descriptors are written, so there are no content flags.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

			dest.writeInt(mData.uid);
			dest.writeInt(mData.id);
			dest.writeInt(mData.zOrder);
			dest.writeString(mData.title);
			dest.writeBooleanArray(new boolean[] { mData.icon, mData.interactive });

			ImageVO.ImageVOParcelable[] images = new ImageVO.ImageVOParcelable[mData.images.size()];
			for (int i = 0; i < images.length; i++) {
				images[i] = new ImageVO.ImageVOParcelable(mData.images.get(i));
			}
			// The images go out as an array of ImageVOParcelable wrappers, one per ImageVO, in
			// list order.
			dest.writeParcelableArray(images, flags);

			dest.writeValue(new FrameVO.FrameVOParcelable(mData.frameVO));
			dest.writeInt(mData.currentIndex);
		}
	}
}
