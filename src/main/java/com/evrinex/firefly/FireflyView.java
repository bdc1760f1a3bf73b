package com.evrinex.firefly;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

///////////////////////////////////////////////////////////////////////////////
// Hosts an embedded Firefly renderer in an Android GLSurfaceView.
//
// The view sets up its own EGL config, context and window surface, renders
// only on demand, and forwards touch and double-tap gestures to the native
// renderer. Work queued through queueEvent() is batched and run on the GL
// thread, followed by a simulation step and a frame.
//
// Pass a Runnable to attach() (or to the matching constructor) to run code
// on the GL thread once the renderer has been initialized.
///////////////////////////////////////////////////////////////////////////////
public class FireflyView
extends GLSurfaceView
implements
	GLSurfaceView.Renderer,
	GLSurfaceView.EGLConfigChooser,
	GLSurfaceView.EGLContextFactory,
	GLSurfaceView.EGLWindowSurfaceFactory,
	GestureDetector.OnGestureListener,
	GestureDetector.OnDoubleTapListener
	{
	static final String LOG_TAG					= "firefly";
	
	public FireflyView(Context context)				{ super(context); }
	public FireflyView(Context context, AttributeSet attrs)	{ super(context, attrs); }
	
	// The runnable will be run on the GL thread once the renderer has been initialized.
	//
	public FireflyView(Context context, Runnable whenInitializedDoThis)
	{
		super(context);
		this.attach(whenInitializedDoThis);
	}
	
	//
	// Set up the native renderer and hook this view up as its own renderer, EGL factories and gesture listener.
	//
	// The runnable is run on the GL thread when the surface is first created, right after the native renderer has been initialized.
	public void attach(Runnable whenInitializedDoThis)
	{
		// The assert only runs when assertions are enabled; GLSurfaceView itself rejects a second
		// setRenderer() call.
		assert(!m_attached);
		m_attached = true;	// attach() shall never be called twice on the same view
		
		m_onFireflyInitializedTask = whenInitializedDoThis;
		// Runs on the calling thread, before setRenderer() starts the GL thread.
		nativeSetupRenderer();
		
		// The chooser and factories must be set before setRenderer(); GLSurfaceView refuses them
		// once a renderer is installed.
		setEGLConfigChooser(this);
		setEGLContextFactory(this);		
		setEGLWindowSurfaceFactory(this);
		setRenderer(this);
		
		// Render only when requestRender() is called.
		this.setRenderMode(RENDERMODE_WHEN_DIRTY);
		m_gestureDetector = new GestureDetector(this.getContext(), this);
		m_gestureDetector.setOnDoubleTapListener(this);
	}
	
	//////////////////////////////////////////////////////////////////////
	// Construct an OpenGL context, with the EGL_CONTEXT_CLIENT_VERSION attribute set to 2 (i.e., OpenGL ES 2.x)
	//////////////////////////////////////////////////////////////////////
	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig chosenConfig)
	{
		// The attribute list is a key/value pair ended by EGL_NONE. The handles are kept so
		// onResume() can make this context current again.
		mContextEGL = egl.eglCreateContext(display, chosenConfig, EGL10.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
		mDisplayEGL = display;
		mEGLMgr = egl;
		return mContextEGL;
	}
	
	//////////////////////////////////////////////////////////////////////
	// Destroy an OpenGL context
	//////////////////////////////////////////////////////////////////////
	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
	{
		// Clearing the surface handle here too makes onResume() skip eglMakeCurrent() once the
		// context is gone.
		mDisplayEGL = null;
		mContextEGL = null;
		mSurfaceEGL = null;
		egl.eglDestroyContext(display, context);
	}
	
	//////////////////////////////////////////////////////////////////////
	// Construct an OpenGL surface
	//////////////////////////////////////////////////////////////////////
	@Override public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow)
	{
		mSurfaceEGL = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
		return mSurfaceEGL;
	}
	
	//////////////////////////////////////////////////////////////////////
	// Destroy an OpenGL surface
	//////////////////////////////////////////////////////////////////////
	@Override public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface)
	{
		egl.eglDestroySurface(display, surface);
	}
	
	//////////////////////////////////////////////////////////////////////
	// Choose one of the pixel formats supported by the device's OpenGL driver, preferring anti-aliased ones.
	//////////////////////////////////////////////////////////////////////
	protected enum AAMode { MSAA, CSAA, NONE };
	/**
	 * Tries each row in order and returns the first config EGL offers for it, or null when no row
	 * matches.
	 */
	@Override public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	{
		EGLConfig ret = null;
		// Alternative config modes [depth size, stencil size, AA buffer attribute, AA sample attribute, AA sample count], in the order we prefer to use them.
		// 0x30E0 is EGL_COVERAGE_BUFFERS_NV, 0x30E1 is EGL_COVERAGE_SAMPLES_NV.
		int[][] preferredDepthStencil =
		{
		// 1. 8bit stencil
		{24,8,  0x30E0, EGL10.EGL_NONE, EGL10.EGL_NONE},
		{16,8,  0x30E0, EGL10.EGL_NONE, EGL10.EGL_NONE},
		{24,8,  EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SAMPLES, 4},
		{16,8,  EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SAMPLES, 4},
		{24,8,  EGL10.EGL_NONE, EGL10.EGL_NONE, 0},
		{16,8,  EGL10.EGL_NONE, EGL10.EGL_NONE, 0},
		// 2. No stencil at all
		{24,0,  0x30E0, 0x30E1, 5},
		{16,0,  0x30E0, 0x30E1, 5},
		{24,0,  EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SAMPLES, 4},
		{16,0,  EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SAMPLES, 4},
		{24,0,  EGL10.EGL_NONE, EGL10.EGL_NONE, 0},
		{16,0,  EGL10.EGL_NONE, EGL10.EGL_NONE, 0},
		};
		
		for (int[] depthStencil: preferredDepthStencil)
			{
			// If depthStencil[2] is EGL_NONE the list ends there and the rest is ignored. Row
			// {24,8,EGL_SAMPLE_BUFFERS,EGL_SAMPLES,4} ends in EGL_SAMPLE_BUFFERS 1, EGL_SAMPLES 4,
			// EGL_NONE. Row {24,8,0x30E0,EGL_NONE,EGL_NONE} asks for coverage buffers with no
			// sample count.
			int[] attribs =
				{
				EGL10.EGL_RED_SIZE, 8, 					// 8bit red channel
				EGL10.EGL_GREEN_SIZE, 8,				// 8bit green channel
				EGL10.EGL_BLUE_SIZE, 8,					// 8bit blue channel
				EGL10.EGL_DEPTH_SIZE, depthStencil[0],	// depth buffer
				EGL10.EGL_STENCIL_SIZE, depthStencil[1],// stencil buffer
				EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, // renderable via OpenGL ES 2
				depthStencil[2], 1,						// turn on the AA buffer, or end the list
				depthStencil[3], depthStencil[4],		// AA sample count, if any
		        EGL10.EGL_NONE
				};
			
			int[] numConfigs = new int[1];
			// The first call only counts matches, and the second fills an array of exactly that
			// size. Sizes in the list are minimums, and EGL returns matches sorted, so index 0 is
			// its top pick.
			egl.eglChooseConfig(display, attribs, null, 0, numConfigs);
			
			if (numConfigs[0] > 0)
				{
				EGLConfig[] supportedConfigs = new EGLConfig[numConfigs[0]];
				egl.eglChooseConfig(display, attribs, supportedConfigs, numConfigs[0], numConfigs);
				ret = supportedConfigs[0];
				Log.i(LOG_TAG, String.format("FireflyView: choosing render config %s", getEGLConfigString(egl, display, ret)));
				break;
				}
			}
		return ret;
	}
	
	protected int getEGLConfigAttribute(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute)
		{
		// The EGL status is ignored, so a failed query reads as 0.
		int[] result = {0};
		egl.eglGetConfigAttrib(display, config, attribute, result);
		return result[0];
		}
	
	protected String getEGLConfigString(EGL10 egl, EGLDisplay display, EGLConfig config)
		{
		int configID = getEGLConfigAttribute(egl, display, config, EGL10.EGL_CONFIG_ID);
		int R = getEGLConfigAttribute(egl, display, config, EGL10.EGL_RED_SIZE);
		int G = getEGLConfigAttribute(egl, display, config, EGL10.EGL_GREEN_SIZE);
		int B = getEGLConfigAttribute(egl, display, config, EGL10.EGL_BLUE_SIZE);
		int A = getEGLConfigAttribute(egl, display, config, EGL10.EGL_ALPHA_SIZE);
		int DepthSize = getEGLConfigAttribute(egl, display, config, EGL10.EGL_DEPTH_SIZE);
		int StencilSize = getEGLConfigAttribute(egl, display, config, EGL10.EGL_STENCIL_SIZE);
		return String.format("ID=%d R=%d G=%d B=%d A=%d Depth=%d Stencil=%d", configID, R, G, B, A, DepthSize, StencilSize);
		}
	
	//////////////////////////////////////////////////////////////////////
	// Elapsed wall-clock time in seconds, for animating the renderer.
	//////////////////////////////////////////////////////////////////////
	protected float getCurrentTime()
	{
		// m_startTime is set at construction, so time starts near 0. A float holds whole
		// milliseconds exactly only up to 2^24 ms, about 4.7 hours; past that the value moves in
		// coarser steps.
		float deltaMS = System.currentTimeMillis() - m_startTime;
		return deltaMS/1000.0f;
	}
	
	//////////////////////////////////////////////////////////////////////
	// Update the scene and, if the update asks for it, request a render.
	//////////////////////////////////////////////////////////////////////
	protected void doFrame(float currentTimeSeconds)
	{
		// Setting m_okToRender before requestRender() lets onDrawFrame() render. Until that frame
		// is drawn, drains leave queued events waiting.
		if (nativeUpdate(currentTimeSeconds))
			{
			m_okToRender = true;
			this.requestRender();
			}
		// if the above call to nativeUpdate returns false, no render is requested
	}
	
	//////////////////////////////////////////////////////////////////////
	// Queue a task to run on the render thread. Tasks are held until the
	// renderer has been initialized and no render is pending.
	//
	// The GL thread is used to orchestrate the simulation, instead of
	// letting UI events run all over the place.
	//
	// On each entry to queueEvent(), we:
	//		
	//		Put the event in the pending events queue
	//		Call a method to process the queued events
	//
	// The method to process the queued events
	// 		requests a call to be made into the GLSurfaceView's queueEvent method.
	//
	// The runnable that call executes when it gets its turn:
	//		
	//		Does nothing if we are stopped, or the renderer isn't initialized yet, or a render is pending
	//		Grabs the events queue, leaving it empty
	//		Does a scene step if there were events queued, tacking whatever pending events that generated onto the boxcar
	//		Runs the events, then calls doFrame using the time cached for this cycle
	//		
	//		doFrame() calls requestRender(), which leads to onDrawFrame(). That method
	//			performs a nativeRender
	//			processes the queued events, if any, that were waiting for the render.
	//////////////////////////////////////////////////////////////////////
	@Override
	public void queueEvent(Runnable runnable)
	{
		// May be called from any thread. Each call posts its own drain, so several drains can run
		// back to back; later ones find the queue empty or a render pending and do nothing.
		synchronized(m_eventQueue)
			{
			m_eventQueue.add(runnable);
			}
		processQueuedEvents();
	}
	
	protected void processQueuedEvents()
	{
		super.queueEvent
			(
			new Runnable()
				{
				@Override public void run()
					{
					// Holding this monitor for the whole batch makes stop() wait until the batch
					// finishes. A task that calls stop() re-enters it on this thread, and the
					// check after each task ends the batch.
					synchronized(m_stopped)
						{
						if (m_stopped[0]) return;
						if (!m_fireflyInitialized) return;
						if (m_okToRender) return;
						// Sampled once so the step, the tasks and doFrame() all see the same time.
						float currentTimeSeconds = getCurrentTime();
						ArrayList<Runnable> boxcar = new ArrayList<Runnable>();
						synchronized(m_eventQueue)
							{
							boxcar.addAll(m_eventQueue);
							m_eventQueue.clear();
							
							if (boxcar.size()>0)
								{
								// Tasks that the step queues land in m_eventQueue on this thread.
								// They join the batch here, after the tasks already taken.
								nativeBroadcastSimulationStepEvent(currentTimeSeconds);
								boxcar.addAll(m_eventQueue);
								m_eventQueue.clear();
								}
							}
						
						// With nothing queued there is no step and no frame.
						if (boxcar.size()>0)
							{
							for (Runnable r : boxcar)
								{
								r.run();
								// Tasks left in the batch after a stop are dropped, not re-queued.
								if (m_stopped[0]) break;
								}
							if (!m_stopped[0]) doFrame(currentTimeSeconds);
							}
						}
					}
				}
			);
	}
	
	/**
	 * Posts straight to the GL thread, skipping the stop, initialization and pending-render
	 * checks, and the step and frame that batches get.
	 */
	protected void baseQueueEvent(Runnable r)
	{
		super.queueEvent(r);
	}
	
	/**
	 * Blocks until any running batch finishes. After this, drains and the surface and draw
	 * callbacks return early, and nothing here clears the flag. The follow-up runnable bypasses
	 * the batch queue, so it still runs.
	 */
	public void stop(Runnable andThenDoOnGLThread)
	{
		synchronized(m_stopped)
			{
			m_stopped[0] = true;
			}
		if (andThenDoOnGLThread!=null) super.queueEvent(andThenDoOnGLThread);
	}
	
	//////////////////////////////////////////////////////////////////////
	// Model viewer touch processing
	//////////////////////////////////////////////////////////////////////
	@Override public boolean onTouchEvent(MotionEvent e)
	{
		// Raw events reach the native side only when the detector doesn't consume them. On the
		// second tap of a double tap, onDoubleTap() returns true, so that press is sent once as
		// button 2 rather than 1.
		boolean ret = m_gestureDetector.onTouchEvent(e);
		if (!ret)
			{
			int action = e.getAction();
			// Masking drops the pointer index. ACTION_POINTER_DOWN, ACTION_POINTER_UP and
			// ACTION_CANCEL match no branch, so a second finger shows up only as the count on
			// later events.
			int actionCode = action & MotionEvent.ACTION_MASK;
			if (actionCode==MotionEvent.ACTION_DOWN)
				{
				float x0 = e.getX(0);
				float y0 = e.getY(0);
				float x1 = 0;
				float y1 = 0;
				// Only the first two pointers are forwarded; with one finger the second pair is
				// 0,0.
				if (e.getPointerCount()>1) { x1 = e.getX(1); y1 = e.getY(1); }
				// Modifier arguments are masked meta bits, nonzero when held, not 0 or 1. Button 1
				// marks a single press.
				nativeTouchBegin(e.getPointerCount(), x0, y0, x1, y1, 1, e.getMetaState()&KeyEvent.META_SHIFT_MASK, e.getMetaState()&KeyEvent.META_CTRL_MASK, e.getMetaState()&KeyEvent.META_ALT_MASK);
				}
			else if (actionCode==MotionEvent.ACTION_UP)
				{
				float x0 = e.getX(0);
				float y0 = e.getY(0);
				float x1 = 0;
				float y1 = 0;
				if (e.getPointerCount()>1) { x1 = e.getX(1); y1 = e.getY(1); }
				nativeTouchEnd(e.getPointerCount(), x0, y0, x1, y1, e.getMetaState()&KeyEvent.META_SHIFT_MASK, e.getMetaState()&KeyEvent.META_CTRL_MASK, e.getMetaState()&KeyEvent.META_ALT_MASK);
				}
			else if (actionCode==MotionEvent.ACTION_MOVE)
				{
				float x0 = e.getX(0);
				float y0 = e.getY(0);
				float x1 = 0;
				float y1 = 0;
				if (e.getPointerCount()>1) { x1 = e.getX(1); y1 = e.getY(1); }
				nativeTouchMove(e.getPointerCount(), x0, y0, x1, y1, e.getMetaState()&KeyEvent.META_SHIFT_MASK, e.getMetaState()&KeyEvent.META_CTRL_MASK, e.getMetaState()&KeyEvent.META_ALT_MASK);
				}
			// Claimed even when no branch matched, so the view keeps getting the rest of the
			// gesture.
			ret = true;
			}
		return ret;
	}
	
	@Override public boolean onDown(MotionEvent e)										{ return false; }
	@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)	{ return false; }
	@Override public void onLongPress(MotionEvent e)									{}
	@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)	{ return false; }
	@Override public void onShowPress(MotionEvent e)									{}
	@Override public boolean onSingleTapUp(MotionEvent e)									{ return false; }
	
	@Override public boolean onDoubleTap(MotionEvent e)
	{
		float x0 = e.getX(0);
		float y0 = e.getY(0);
		float x1 = 0;
		float y1 = 0;
		if (e.getPointerCount()>1) { x1 = e.getX(1); y1 = e.getY(1); }
		nativeTouchBegin(e.getPointerCount(), x0, y0, x1, y1, 2, e.getMetaState()&KeyEvent.META_SHIFT_MASK, e.getMetaState()&KeyEvent.META_CTRL_MASK, e.getMetaState()&KeyEvent.META_ALT_MASK);
		return true;
	}
	
	@Override public boolean onDoubleTapEvent(MotionEvent e) { return false; }
	@Override public boolean onSingleTapConfirmed(MotionEvent e) { return false; }
	
	//////////////////////////////////////////////////////////////////////
	// Surface created
	//////////////////////////////////////////////////////////////////////
	@Override public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Called for every new EGL context, but nativeInit() and the init task run only the first
		// time. Drains that the task posts run after this method returns, by which time
		// m_fireflyInitialized is set.
		synchronized(m_stopped)
			{
			if (m_stopped[0]) return;
			if (!m_fireflyInitialized)
				{
				nativeInit();
				if (m_onFireflyInitializedTask!=null)
					{
					m_onFireflyInitializedTask.run();
					m_onFireflyInitializedTask = null;
					}
				m_fireflyInitialized = true;
				}
			ESTextureLoader.gl = gl; 
			// Starts a drain for events held back before initialization.
			processQueuedEvents();
			nativeResume();
			}
	}
	
	//////////////////////////////////////////////////////////////////////
	// Surface changed
	//////////////////////////////////////////////////////////////////////
	@Override public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		synchronized(m_stopped)
			{
			if (m_stopped[0]) return;
			nativeResize(width, height);
			}
	}
	
	//////////////////////////////////////////////////////////////////////
	// Render function
	//////////////////////////////////////////////////////////////////////
	@Override public void onDrawFrame(GL10 gl)
	{
		synchronized(m_stopped)
			{
			if (m_stopped[0]) return;
			// GLSurfaceView can draw without a requestRender(), for example after a resize. Then
			// the empty task forces a batch of one, which runs a step and nativeUpdate(), and a
			// render follows only if the update asks for one.
			if (m_okToRender)
				{
				nativeRender();
				// Cleared before draining so the drain isn't held back by its own pending render.
				m_okToRender = false;
				processQueuedEvents();
				}
			else
				{
				queueEvent(new Runnable() { @Override public void run() {} });
				}
			}
	}
	
	@Override public void onPause()
	{
		super.onPause();
	}
	
	@Override public void onResume()
	{
		super.onResume();
		// Goes through the batch queue, so it waits for initialization, is skipped when stopped,
		// and is followed by a step and frame. mEGLMgr stays null until the first createContext().
		queueEvent(new Runnable() { @Override public void run() {
			if (mEGLMgr!=null && mSurfaceEGL!=null)
				{
				mEGLMgr.eglMakeCurrent(mDisplayEGL, mSurfaceEGL, mSurfaceEGL, mContextEGL);
				nativeResume();
				}
			} });
	}
	
	/**
	 * Runs on the finalizer thread, not the GL thread.
	 */
	@Override protected void finalize() throws Throwable { try { nativeFinalize(); } finally { super.finalize(); } }
	
	protected native void nativeSetupRenderer();	// called from attach(), before the renderer is installed
	protected native void nativeInit();				// renderer initialization, on first surface creation
	protected native void nativeFinalize();
	public native void nativeSuspend();
	protected native void nativeResume();
	protected native void nativeResize(int width, int height);
	protected native boolean nativeUpdate(float currentTime);
	protected native void nativeRender();
	
	protected native void nativeBroadcastSimulationStepEvent(float currentTimeSeconds);
	
	protected native void nativeTouchBegin(int fingerCount, float x0, float y0, float x1, float y1, int button, int shift, int ctrl, int alt);
	protected native void nativeTouchMove(int fingerCount, float x0, float y0, float x1, float y1, int shift, int ctrl, int alt);
	protected native void nativeTouchEnd(int fingerCount, float x0, float y0, float x1, float y1, int shift, int ctrl, int alt);
	
	protected EGLDisplay mDisplayEGL = null;
	protected EGLContext mContextEGL = null;
	protected EGLSurface mSurfaceEGL = null;
	protected EGL10		mEGLMgr = null;
	protected Runnable	m_onFireflyInitializedTask;
	protected GestureDetector m_gestureDetector;
	protected boolean	m_attached = false;
	protected boolean	m_fireflyInitialized = false;
	/**
	 * Only touched on the GL thread; true from doFrame() until onDrawFrame() renders.
	 */
	protected boolean	m_okToRender = false;
	/**
	 * An array so the flag has a fixed object to lock. That monitor serializes the GL callbacks,
	 * batches and stop().
	 */
	protected boolean[]	m_stopped = {false};
	protected ArrayList<Runnable> m_eventQueue = new ArrayList<Runnable>();
	protected long m_startTime = System.currentTimeMillis();
	
	};
