/*
 * Reports what the OpenGL ES driver supports, as seen by the native renderer. Each public query
 * forwards straight to its matching native method, so the Java side keeps no state and caches no
 * results.
 */
package com.evrinex.firefly;

public class RenderCapabilities
	{
	/**
	 * There are no fields to set up, so instances are interchangeable and every answer is fetched
	 * from native code on each call.
	 */
	public RenderCapabilities()
		{
		}
	
	public boolean SupportsGLESFramebufferObjects()				{ return nativeSupportsGLESFramebufferObjects(); }
	public boolean SupportsGLESFramebufferDepth24()				{ return nativeSupportsGLESFramebufferDepth24(); }
	public boolean SupportsGLESFramebufferStencil8()			{ return nativeSupportsGLESFramebufferStencil8(); }
	public boolean SupportsGLESFramebufferPackedDepthStencil()	{ return nativeSupportsGLESFramebufferPackedDepthStencil(); }
	
	/**
	 * The value and its limits come entirely from the native side; nothing here clamps or checks
	 * it.
	 */
	public int GetGLESMaximumTextureSize()						{ return nativeGetGLESMaximumTextureSize(); }
	public boolean SupportsGLESNonPowerOfTwoTextures()			{ return nativeSupportsGLESNonPowerOfTwoTextures(); }
	public boolean PrefersGLESPowerOfTwoTextures()				{ return nativePrefersGLESPowerOfTwoTextures(); }
	
	/**
	 * Native counterparts of the queries above, bound through JNI when first called.
	 */
	protected native boolean	nativeSupportsGLESFramebufferObjects();
	protected native boolean	nativeSupportsGLESFramebufferDepth24();
	protected native boolean	nativeSupportsGLESFramebufferStencil8();
	protected native boolean	nativeSupportsGLESFramebufferPackedDepthStencil();

	protected native int		nativeGetGLESMaximumTextureSize();
	protected native boolean	nativeSupportsGLESNonPowerOfTwoTextures();
	protected native boolean	nativePrefersGLESPowerOfTwoTextures();
	};
