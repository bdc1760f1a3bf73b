/*
 * Mutable material description: texture scale, optional image bytes, and an RGBA colour that
 * defaults to opaque white (255 in each channel).
 */
package com.evrinex.formIt.core.nativeStructs;

public class MaterialData
{
	public double mScaleX = 0.0;
	public double mScaleY = 0.0;
	public byte[] mTextureImage;
	public int mR = 255;
	public int mG = 255;
	public int mB = 255;
	public int mA = 255;
	public boolean mCanModify = false;
}
