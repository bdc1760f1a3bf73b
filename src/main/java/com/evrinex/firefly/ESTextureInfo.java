/*
 * GL texture id, sizes and flags, with a share count that starts at 1 and Reuse raises.
 */
package com.evrinex.firefly;

class ESTextureInfo {
	public int textureID;
	public int width, textWidth;
	public int height, textHeight;
	public float uScale, vScale;
	public boolean hasAlpha = true;
	public int refCount;
	
	public ESTextureInfo(){
		refCount = 1;
	}
	
	public void Reuse(){
		refCount ++;
	}
}
