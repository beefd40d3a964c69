/*
 * Sets up EGL through the EGL10 API for rendering to an Android SurfaceHolder. chooseDepth picks
 * and stores eglConfig for a requested colour depth. start then initializes the default display
 * and creates a context from that config, and createBackBufferSurface makes a window surface
 * current and returns its GL object. These calls must run in that order, followed by swap once per
 * frame and destroySurface or finish to release what was created. All these steps share the
 * package-visible fields.
 */
package com.telvinix.sf;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class EglHelper 
	{

    /**
     * Set by start; every later method other than chooseDepth calls through it.
     */
    EGL10 egl;
    EGLDisplay eglDisplay;
    /**
     * Written by chooseDepth and read by start and createBackBufferSurface.
     */
    EGLConfig eglConfig;
    EGLSurface eglSurface;
    EGLContext eglContext;

    /**
     * Choose an EGL config for the requested depth.
     *
     * @return the depth the config was chosen for.
     */
    public int chooseDepth (DisplayMetrics metrics, int depth) {

        Log.d("sf", "EglHelper choose depth...");

        // Uses its own EGL and display handles rather than the fields, so it can run before start;
        // only eglConfig is kept.
        EGL10 gl = (EGL10)EGLContext.getEGL();
        EGLDisplay dpy = gl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The display must be initialized before its configs can be queried.
        gl.eglInitialize(dpy, version);

        GLComponentSizeChooser configChooser;
        
        // Example: 480×320 is 153,600 pixels, below 240,000, so a requested 32 becomes 16, while
        // 1280×720 is 921,600 pixels and keeps 32.
        final int pixelsCount = metrics.widthPixels * metrics.heightPixels;
        if (depth == 32) {
            if (pixelsCount < 240000 || Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)  {
                // small screens and old API levels use 16bpp
                depth = 16;
            }
        }

        if (depth == 32) {
            configChooser = new GLComponentSizeChooser(8, 8, 8, 8, 0, 0);
            eglConfig = configChooser.chooseConfig(gl, dpy);
        } else if (depth == 24) {
            configChooser = new GLComponentSizeChooser(8, 8, 8, 0, 0, 0);
            eglConfig = configChooser.chooseConfig(gl, dpy);
        } else {
            // Any depth other than 32 or 24 gets RGB 565, but the value passed in is returned
            // unchanged.
            configChooser = new GLComponentSizeChooser(5, 6, 5, 0, 0, 0);
            eglConfig = configChooser.chooseConfig(gl, dpy);
        }

        // The sum of the chosen config's red, green, blue and alpha bits. The closest match can
        // have fewer bits than were requested.
        int thisDepth = configChooser.getConfigDepth(gl, dpy, eglConfig);

        // Example: if the closest match to 8-8-8-8 is 8-8-8-0, its depth is 24, so 565 is chosen
        // and 16 is returned.
        if (thisDepth < 32 && depth == 32) {
            // Fall back to 16-bit pixels when no 32-bit config was found
            configChooser = new GLComponentSizeChooser(5, 6, 5, 0, 0, 0);
            eglConfig = configChooser.chooseConfig(gl, dpy);
            thisDepth = configChooser.getConfigDepth(gl, dpy, eglConfig);
            depth = 16;
        }
        
        Log.d("sf", "EglHelper depth chosen: " + thisDepth);
        configChooser.logConfigDepth(gl, dpy, eglConfig);

        // Returns the depth mode that was used, not thisDepth; a request for 24 comes back as 24
        // whatever bits the config has.
        return depth;
    }
    
    /**
     * Picks the EGL config nearest to a fixed set of component sizes; chooseDepth makes a new
     * instance for each request.
     */
    private static class GLComponentSizeChooser {
    	
    	 public GLComponentSizeChooser(int redSize, int greenSize,
                 int blueSize, int alphaSize,
                 int depthSize, int stencilSize) {
             // Attribute and value pairs ending in EGL_NONE, the layout eglChooseConfig expects.
             configSpec = new int[] {
                     EGL10.EGL_RED_SIZE, redSize,
                     EGL10.EGL_GREEN_SIZE, greenSize,
                     EGL10.EGL_BLUE_SIZE, blueSize,
                     EGL10.EGL_ALPHA_SIZE, alphaSize,
                     EGL10.EGL_DEPTH_SIZE, depthSize,
                     EGL10.EGL_STENCIL_SIZE, stencilSize,
                     EGL10.EGL_NONE};
             // A single-slot scratch buffer reused by every findConfigAttrib call on this
             // instance.
             value = new int[1];
             
             this.redSize = redSize;
             this.greenSize = greenSize;
             this.blueSize = blueSize;
             this.alphaSize = alphaSize;
             this.depthSize = depthSize;
             this.stencilSize = stencilSize;
        }
    	 
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
           	int[] num_config = new int[1];
           	// The first call passes no array and only counts the matches, which sizes the array
           	// the second call fills.
           	egl.eglChooseConfig(display, configSpec, null, 0, num_config);
           	
           	int numConfigs = num_config[0];
           	if (numConfigs <= 0) {
                // This exception is unchecked, so chooseDepth passes it on to its caller.
                throw new IllegalArgumentException("No configs match configSpec");
           	}

        	EGLConfig[] configs = new EGLConfig[numConfigs];
        	egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);
        	
        	EGLConfig config = chooseConfig(egl, display, configs);       
        	if (config == null) {
                throw new IllegalArgumentException("No config chosen");
           	}
        
           	return config;    
           }

        // picks the config whose component sizes are closest to the requested ones
        private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
               EGLConfig bestConfig = null;
               // Because the search starts at 1000, a config whose total difference reaches 1000
               // is never picked, and null is returned.
               int bestWeight = 1000;
               
               for(EGLConfig config : configs) {
                       
                       int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                       int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                       int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                       int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                       int depth = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                       int stencil = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                       
                       // The score is the sum of the absolute differences per component. Example:
                       // when requesting 5,6,5,0,0,0, a config of 8,8,8,8,24,8 scores 3+2+3+8+24+8
                       // = 48, while 5,6,5,0,16,0 scores 16 and wins.
                       int weight = Math.abs(r - this.redSize)
                           		+ Math.abs(g - this.greenSize)			
                           		+ Math.abs(b - this.blueSize)
                           		+ Math.abs(a - this.alphaSize)
                           		+ Math.abs(depth - this.depthSize)
                           		+ Math.abs(stencil - this.stencilSize);
                           		
                       // The strict less-than keeps the earliest config when scores tie.
                       if (weight < bestWeight) {
                           bestWeight = weight;
                           bestConfig = config;
                       }
               }
               
               return bestConfig;
       }

       private int findConfigAttrib(EGL10 egl, EGLDisplay display,
                       EGLConfig config, int attribute, int defaultValue) {

               if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
                       return value[0];
               }
               // A failed query counts as 0 bits.
               return defaultValue;
       }

       public int getConfigDepth(EGL10 egl, EGLDisplay display, EGLConfig config) {
    	   int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
           int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
           int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
           int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
           // Example: 565 gives 16 and 8888 gives 32.
           return r + g + b + a;
       }
       
       public void logConfigDepth(EGL10 egl, EGLDisplay display, EGLConfig config) {
    	   int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
           int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
           int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
           int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
           // Logs alpha first, then red, green and blue.
           Log.i("sf", "depth =" + a + " " + r + " " + g + " " + b);
       }

       protected int[] configSpec;                
       protected int redSize;
       protected int greenSize;
       protected int blueSize;
       protected int alphaSize;
       protected int depthSize;
       protected int stencilSize;
       private int[] value;
    }


    public GL createBackBufferSurface(SurfaceHolder surfaceHolder) {
        // An existing surface is unbound and destroyed before a new one is created for the holder.
        if (eglSurface != null) {
            egl.eglMakeCurrent(eglDisplay,
                    EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);

            egl.eglDestroySurface(eglDisplay, eglSurface);
        }
       
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceHolder, null);
        // Requires start to have set egl, eglDisplay and eglContext.
        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

        return eglContext.getGL();
    }

    /**
     * Display the current render surface.
     *
     * @return false if the EGL context was lost.
     */
    public boolean swap() {
        egl.eglSwapBuffers(eglDisplay, eglSurface);
        // eglGetError reports the error from the swap just made. Only a lost context returns
        // false; any other error still returns true.
        return egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
    }

    /**
     * Have the surface created?
     *
     * @return true if the surface has been created.
     */
    public boolean haveSurface() {
        return eglSurface != null;
    }

    public void destroySurface() {
        if (eglSurface != null) {
            egl.eglMakeCurrent(eglDisplay,
                    EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);

            egl.eglDestroySurface(eglDisplay, eglSurface);
            // Setting the field to null makes haveSurface return false and turns repeated calls
            // into no-ops.
            eglSurface = null;
        }
    }

    /**
     * Finish up - destroy all the Egl stuff.
     */
    public void finish() {

        Log.d("sf", "EglHelper finish..");

        if (eglSurface != null) {
            // Resources are released in the reverse order of creation: surface, then context, then
            // display. Each field is set to null, so a second call skips it.
            egl.eglMakeCurrent(eglDisplay,
                    EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);

            egl.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = null;
        }

        if (eglContext != null) {
            egl.eglDestroyContext(eglDisplay, eglContext);
            eglContext = null;
        }

        if (eglDisplay != null) {
            egl.eglTerminate(eglDisplay);
            eglDisplay = null;
        }

        Log.d("sf", "EglHelper finish complete");
    }

    public void start() {
        Log.d("sf", "EglHelper start..");

        // The EGL object is fetched again here rather than taken from chooseDepth.
        egl = (EGL10)EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl.eglInitialize(eglDisplay, version);
        
        /*
         * Create an OpenGL ES context.
         */
        eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);

        // No surface exists until createBackBufferSurface runs. The context created above uses
        // eglConfig, so chooseDepth must have run first.
        eglSurface = null;
        Log.d("sf", "EglHelper start complete");
    }
}
