package com.cytelor.airplay;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * The EGL context the engine draws with. The context lives from startGL to stopGL; restartGL
 * gives it a new window surface, as after the view's surface was replaced. All calls come from
 * the engine thread, which the context is current on.
 */
class AirplayGL
{
    private EGL10 m_Egl;
    private EGLDisplay m_Display;
    private EGLConfig m_Config;
    private EGLContext m_Context;
    private EGLSurface m_Surface;

    /**
     * Samples above 0 ask for a multisampled config with that many samples per pixel.
     */
    GL startGL(SurfaceHolder holder, int msaaSamples)
    {
        m_Egl = (EGL10) EGLContext.getEGL();
        m_Display = m_Egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        m_Egl.eglInitialize(m_Display, new int[2]);

        int[] attribs;
        if (msaaSamples > 0)
            attribs = new int[] { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, msaaSamples, EGL10.EGL_NONE };
        else
            attribs = new int[] { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        m_Egl.eglChooseConfig(m_Display, attribs, configs, 1, new int[1]);
        m_Config = configs[0];

        m_Context = m_Egl.eglCreateContext(m_Display, m_Config, EGL10.EGL_NO_CONTEXT, null);
        return restartGL(holder);
    }

    GL restartGL(SurfaceHolder holder)
    {
        releaseSurface();
        m_Surface = m_Egl.eglCreateWindowSurface(m_Display, m_Config, holder, null);
        m_Egl.eglMakeCurrent(m_Display, m_Surface, m_Surface, m_Context);
        return m_Context.getGL();
    }

    void swap()
    {
        m_Egl.eglSwapBuffers(m_Display, m_Surface);
    }

    void stopGL()
    {
        releaseSurface();
        m_Egl.eglDestroyContext(m_Display, m_Context);
        m_Egl.eglTerminate(m_Display);
        m_Context = null;
    }

    boolean started()
    {
        return m_Context != null;
    }

    private void releaseSurface()
    {
        if (m_Surface != null)
        {
            m_Egl.eglMakeCurrent(m_Display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            m_Egl.eglDestroySurface(m_Display, m_Surface);
            m_Surface = null;
        }
    }
}
