/*
 * Wraps an ImageLayerData so it can travel in a Parcel. The public constructor copies each field
 * of a given ImageLayerData into a new instance. writeToParcel writes the thirteen fields in a
 * fixed order, and the private constructor, reached through CREATOR, reads them back in that same
 * order. getImageLayerData returns the held copy.
 */
package com.evrinex.formIt.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.evrinex.formIt.core.nativeStructs.ImageLayerData;

public class ParcelableImageLayerData implements Parcelable {
    ImageLayerData mData;

    private ParcelableImageLayerData(Parcel in) {
        mData = null;
        // Java evaluates arguments left to right, so the reads consume the Parcel in
        // writeToParcel's order; reordering either side, or changing a field's type, misaligns
        // every value after it.
        mData = new ImageLayerData(in.readInt(), in.readInt(), 
                                   in.readDouble(), in.readDouble(),
                                   in.readString(), in.readString(), in.readInt(), in.readFloat(),
                                   in.readByte() != 0, in.readDouble(), in.readDouble(),
                                   in.readDouble(), in.readDouble());
    }

    public ParcelableImageLayerData(ImageLayerData aImageLayerData) {
        mData = null;
        // Builds a fresh ImageLayerData from the fields rather than keeping aImageLayerData
        // itself, so the wrapper holds its own instance.
        mData = new ImageLayerData(aImageLayerData.mWidthInPixels, aImageLayerData.mHeightInPixels, 
                                   aImageLayerData.mWidthInFeet, aImageLayerData.mHeightInFeet, 
                                   aImageLayerData.mName, aImageLayerData.mPath, aImageLayerData.mZPosition, 
                                   aImageLayerData.mAlphaLevel, aImageLayerData.mIsSatelliteImage, 
                                   aImageLayerData.mLatitude, aImageLayerData.mLongitude, 
                                   aImageLayerData.mLatSpan, aImageLayerData.mLonSpan);
    }

    @Override
    public int describeContents() {
        // No special contents such as file descriptors
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both constructors assign mData a new object, so it is non-null here.
        assert(mData != null);
        dest.writeInt(mData.mWidthInPixels);
        dest.writeInt(mData.mHeightInPixels);
        dest.writeDouble(mData.mWidthInFeet);
        dest.writeDouble(mData.mHeightInFeet);
        dest.writeString(mData.mName);
        dest.writeString(mData.mPath);
        dest.writeInt(mData.mZPosition);
        dest.writeFloat(mData.mAlphaLevel);
        // Parcel has no boolean write here, so the flag goes out as 1 or 0 and is read back as
        // non-zero means true.
        dest.writeByte((byte) (mData.mIsSatelliteImage ? 1 : 0));
        dest.writeDouble(mData.mLatitude);
        dest.writeDouble(mData.mLongitude);
        dest.writeDouble(mData.mLatSpan);
        dest.writeDouble(mData.mLonSpan);
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<ParcelableImageLayerData> CREATOR = new Parcelable.Creator<ParcelableImageLayerData>() {
        @Override
        public ParcelableImageLayerData createFromParcel(Parcel in) {
            return new ParcelableImageLayerData(in);
        }

        @Override
        public ParcelableImageLayerData[] newArray(int size) {
            return new ParcelableImageLayerData[size];
        }
    };
    
    /**
     * Returns the held instance itself, not a copy, so changes by the caller show in later
     * writeToParcel calls.
     */
    public ImageLayerData getImageLayerData() {
        return mData;
    }
}
