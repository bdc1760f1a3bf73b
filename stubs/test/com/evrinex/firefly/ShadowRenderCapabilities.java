// Stand-in for the native renderer's capability queries (RenderCapabilities' native methods), as a
// Robolectric shadow: there is no GL device here, so it answers as a plain OpenGL ES 2 device.
package com.evrinex.firefly;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RenderCapabilities.class)
public class ShadowRenderCapabilities {
    @Implementation
    protected boolean nativeSupportsGLESFramebufferObjects() {
        return true;
    }

    @Implementation
    protected boolean nativeSupportsGLESFramebufferDepth24() {
        return true;
    }

    @Implementation
    protected boolean nativeSupportsGLESFramebufferStencil8() {
        return true;
    }

    @Implementation
    protected boolean nativeSupportsGLESFramebufferPackedDepthStencil() {
        return true;
    }

    @Implementation
    protected int nativeGetGLESMaximumTextureSize() {
        return 2048;
    }

    @Implementation
    protected boolean nativeSupportsGLESNonPowerOfTwoTextures() {
        return true;
    }

    @Implementation
    protected boolean nativePrefersGLESPowerOfTwoTextures() {
        return false;
    }
}
