/*
 * Static native entry points through which Java drives the engine: surface size, lifecycle,
 * drawing, hardware keys, touches and gestures, plus two build queries. Calling any of them before
 * the native library is loaded throws UnsatisfiedLinkError.
 */
package com.telvinix.sf;

/**
 * The native engine, loaded from libgame.
 */
public class CAndroidApplication {
	public static native void onRenderRectChanged(int width, int height);
	public static native void pause();
	public static native void resume();
	public static native void stop();
	public static native void appDraw();

	public static native void onBackButton();
	public static native void onMenuButton();
	public static native void onSearchButton();

	public static native void onTouchBegin(int count, int[] x, int[] y, int time);
	public static native void onTouchMove(int count, int[] x, int[] y, int time);
	public static native void onTouchEnd(int count, int[] x, int[] y, int time);
	public static native void onPinch(int x, int y, float scale, float velocity, int phase);
	public static native void onTap(float x, float y);
	public static native void onDoubleTap(float x, float y);

	public static native boolean isDebugAssembly();
	public static native String getArchName();
}
