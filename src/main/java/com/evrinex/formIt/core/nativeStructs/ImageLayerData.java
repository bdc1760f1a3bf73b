/*
 * Immutable description of an image layer placed in the model: its size in pixels and in feet, its
 * file path, stacking order and transparency, and for satellite imagery its geographic position
 * and span. Four constructors fill different subsets of the fields and give defaults to the rest.
 * Only the texture-id constructor can set mTextureId to anything other than 0.
 */
package com.evrinex.formIt.core.nativeStructs;

public class ImageLayerData {
    public final int mWidthInPixels;
    public final int mHeightInPixels;
    public final double mWidthInFeet;
    public final double mHeightInFeet;
    public final String mName;
    public final String mPath;
    public final int mTextureId;
    public final int mZPosition;
    public final float mAlphaLevel;
    public final boolean mIsSatelliteImage;
    public final double mLatitude;
    public final double mLongitude;
    public final double mLatSpan;
    public final double mLonSpan;

    /**
     * Builds a full layer whose texture does not exist yet, so mTextureId stays 0.
     */
    public ImageLayerData(int aWidthInPixels, int aHeightInPixels, double aWidthInFeet, double aHeightInFeet, String aName, String aPath, int aZPosition, float aAlphaLevel,
                          boolean aIsSatelliteImage, double aLatitude, double aLongitude, double aLatSpan, double aLonSpan) {
        mWidthInPixels = aWidthInPixels;
        mHeightInPixels = aHeightInPixels;
        mWidthInFeet = aWidthInFeet;
        mHeightInFeet = aHeightInFeet;
        mName = aName;
        mPath = aPath;
        mZPosition = aZPosition;
        mAlphaLevel = aAlphaLevel;
        mIsSatelliteImage = aIsSatelliteImage;
        mLatitude = aLatitude;
        mLongitude = aLongitude;
        mLatSpan = aLatSpan;
        mLonSpan = aLonSpan;
        mTextureId = 0;
    }

    // Satellite image layer using the placeholder image
    public ImageLayerData(int aWidthInPixels, int aHeightInPixels, double aWidthInFeet, double aHeightInFeet, double aLatitude, double aLongitude, double aLatSpan, double aLonSpan) {
        mWidthInPixels = aWidthInPixels;
        mHeightInPixels = aHeightInPixels;
        mWidthInFeet = aWidthInFeet;
        mHeightInFeet = aHeightInFeet;
        // The name is null here, while the path-only constructor uses an empty string, so code
        // that reads mName must handle both.
        mName = null;
        mPath = "no_satellite_image_placeholder.png";
        mZPosition = 0;
        mAlphaLevel = 0;
        mIsSatelliteImage = true;
        mLatitude = aLatitude;
        mLongitude = aLongitude;
        mLatSpan = aLatSpan;
        mLonSpan = aLonSpan;
        mTextureId = 0;
    }

    /**
     * For a layer whose texture already exists. The texture id comes first, before the width,
     * unlike the other constructors, so a misplaced int argument would still compile.
     */
    public ImageLayerData(int aTextureId, int aWidthInPixels, int aHeightInPixels, double aWidthInFeet, double aHeightInFeet, String aName, String aPath, int aZPosition, float aAlphaLevel,
                          boolean aIsSatelliteImage, double aLatitude, double aLongitude, double aLatSpan, double aLonSpan) {
        mTextureId = aTextureId;
        mWidthInPixels = aWidthInPixels;
        mHeightInPixels = aHeightInPixels;
        mWidthInFeet = aWidthInFeet;
        mHeightInFeet = aHeightInFeet;
        mName = aName;
        mPath = aPath;
        mZPosition = aZPosition;
        mAlphaLevel = aAlphaLevel;
        mIsSatelliteImage = aIsSatelliteImage;
        mLatitude = aLatitude;
        mLongitude = aLongitude;
        mLatSpan = aLatSpan;
        mLonSpan = aLonSpan;

    }

    /**
     * Builds a minimal layer from size and path. The name is empty, and the Z position, alpha,
     * texture id and all geographic fields are zero, even when aIsSatelliteImage is true.
     */
    public ImageLayerData(int aWidthInPixels, int aHeightInPixels, double aWidthInFeet, double aHeightInFeet, String aPath, boolean aIsSatelliteImage) {
        mWidthInPixels = aWidthInPixels;
        mHeightInPixels = aHeightInPixels;
        mWidthInFeet = aWidthInFeet;
        mHeightInFeet = aHeightInFeet;
        mPath = aPath;
        mIsSatelliteImage = aIsSatelliteImage;
        mTextureId = 0;
        mName = "";
        mZPosition = 0;
        mAlphaLevel = 0.f;
        mLatitude = 0;
        mLongitude = 0;
        mLatSpan = 0;
        mLonSpan = 0;
    }


}
