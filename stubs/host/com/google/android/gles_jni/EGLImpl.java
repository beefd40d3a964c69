/*
 * Stand-in for the device's EGL (the platform's native EGLImpl can't load outside a device). It
 * offers two configs, 32-bit RGBA and 16-bit RGB, and keeps displays, contexts and surfaces as
 * plain objects.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
	private static final class Config extends EGLConfig {
		final int red, green, blue, alpha;

		Config(int red, int green, int blue, int alpha) {
			this.red = red;
			this.green = green;
			this.blue = blue;
			this.alpha = alpha;
		}

		int get(int attribute) {
			switch (attribute) {
			case EGL_RED_SIZE: return red;
			case EGL_GREEN_SIZE: return green;
			case EGL_BLUE_SIZE: return blue;
			case EGL_ALPHA_SIZE: return alpha;
			default: return 0;
			}
		}
	}

	private static final Config[] CONFIGS = { new Config(8, 8, 8, 8), new Config(5, 6, 5, 0) };
	private static final EGLDisplay DISPLAY = new EGLDisplay() {};

	private int mError = EGL_SUCCESS;
	private EGLContext mCurrentContext = EGL_NO_CONTEXT;
	private EGLSurface mCurrentSurface = EGL_NO_SURFACE;

	@Override
	public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] numConfig) {
		int n = 0;
		for (Config config : CONFIGS) {
			boolean match = true;
			for (int i = 0; attribs[i] != EGL_NONE; i += 2) {
				// Each attribute is compared as a minimum, and any attribute but the four colour
				// sizes reads 0 here. So a request for a depth buffer or a renderable type matches
				// no config, unlike real EGL, which applies each attribute's own rule.
				match &= config.get(attribs[i]) >= attribs[i + 1];
			}
			if (match) {
				if (configs != null && n < size) {
					configs[n] = config;
				}
				n++;
			}
		}
		numConfig[0] = configs != null ? Math.min(n, size) : n;
		return true;
	}

	@Override
	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		value[0] = ((Config) config).get(attribute);
		return true;
	}

	@Override
	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] numConfig) {
		return eglChooseConfig(display, new int[] { EGL_NONE }, configs, size, numConfig);
	}

	@Override
	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return DISPLAY;
	}

	@Override
	public boolean eglInitialize(EGLDisplay display, int[] version) {
		version[0] = 1;
		version[1] = 4;
		return true;
	}

	@Override
	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribs) {
		return new EGLContextImpl(System.nanoTime());
	}

	@Override
	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribs) {
		return new EGLSurface() {};
	}

	@Override
	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
		return new EGLSurface() {};
	}

	@Override
	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribs) {
		return new EGLSurface() {};
	}

	@Override
	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		// One current context and surface per instance here, whereas EGL keeps them per thread.
		mCurrentSurface = draw;
		mCurrentContext = context;
		return true;
	}

	@Override
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		if (surface == null) {
			mError = EGL_BAD_SURFACE;
			return false;
		}
		return true;
	}

	@Override
	public int eglGetError() {
		int error = mError;
		mError = EGL_SUCCESS;
		return error;
	}

	@Override
	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	@Override
	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	@Override
	public boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	@Override
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
		return true;
	}

	@Override
	public EGLContext eglGetCurrentContext() {
		return mCurrentContext;
	}

	@Override
	public EGLDisplay eglGetCurrentDisplay() {
		return DISPLAY;
	}

	@Override
	public EGLSurface eglGetCurrentSurface(int readdraw) {
		return mCurrentSurface;
	}

	@Override
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		return false;
	}

	@Override
	public String eglQueryString(EGLDisplay display, int name) {
		return "";
	}

	@Override
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		// Always false with value left unset, so the surface's width and height can't be read here
		// as they can on a device.
		return false;
	}

	@Override
	public boolean eglReleaseThread() {
		return true;
	}

	@Override
	public boolean eglWaitGL() {
		return true;
	}

	@Override
	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
