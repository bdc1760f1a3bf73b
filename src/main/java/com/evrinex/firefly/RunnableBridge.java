/*
 * Wraps a native handle in a Java Runnable: the constructor stores the long, and each run() passes
 * it to the static runNative method.
 */
package com.evrinex.firefly;

import android.util.Log;

public class RunnableBridge implements Runnable
	{
	/**
	 * Zero only until the constructor sets it; run() never changes it.
	 */
	protected long m_nativeRunnablePtr = 0;
	
	////////////////////////////////////////////////////////////////////
	// static method that logs the initialization of the bridge class
	////////////////////////////////////////////////////////////////////
	public static void init() { Log.i(FireflyView.LOG_TAG, "Initializing RunnableBridge"); }
	
	public RunnableBridge(long nativeRunnablePtr)
		{
		m_nativeRunnablePtr = nativeRunnablePtr;
		}
	
	@Override public void run() { runNative(m_nativeRunnablePtr); }
	
	protected static native void runNative(long nativeRunnablePtr);
	};
