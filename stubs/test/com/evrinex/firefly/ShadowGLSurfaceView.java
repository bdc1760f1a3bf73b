// Stand-in for the renderer's GL thread (GLSurfaceView), as a Robolectric shadow: there is no GL
// device here, so the renderer's callbacks and the queued events run on the main looper, in
// order. The surface is created once the renderer is set, and changes size with the view's
// layout. Drawing calls reach no device, so a captured frame is a plain bitmap of the view's size.
package com.evrinex.firefly;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    @RealObject
    private GLSurfaceView realView;

    private final Handler glThread = new Handler(Looper.getMainLooper());
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean renderRequested;
    private int width;
    private int height;

    /**
     * A second call is not refused here, unlike Android, which throws IllegalStateException.
     */
    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer aRenderer) {
        renderer = aRenderer;
        glThread.post(new Runnable() {
            @Override
            public void run() {
                // Gets null for the GL10 and EGLConfig, which Android's GL thread supplies.
                renderer.onSurfaceCreated(null, null);
                resize(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()));
            }
        });
        realView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int w = right - left;
                final int h = bottom - top;
                if (w > 0 && h > 0) {
                    glThread.post(new Runnable() {
                        @Override
                        public void run() {
                            resize(w, h);
                        }
                    });
                }
            }
        });
    }

    private void resize(int w, int h) {
        if (w != width || h != height) {
            width = w;
            height = h;
            renderer.onSurfaceChanged(null, w, h);
            requestRender();
        }
    }

    /**
     * Only stored here: unlike Android, continuous mode draws no frames by itself, and frames come
     * only from requestRender() and resizes.
     */
    @Implementation
    protected void setRenderMode(int mode) {
        renderMode = mode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        glThread.post(r);
    }

    @Implementation
    protected void requestRender() {
        if (renderRequested || renderer == null) {
            return;
        }
        renderRequested = true;
        glThread.post(new Runnable() {
            @Override
            public void run() {
                renderRequested = false;
                renderer.onDrawFrame(null);
            }
        });
    }

    /**
     * Empty here, while Android's pauses the rendering thread.
     */
    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }
}
