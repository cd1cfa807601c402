package com.cp.app;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws nothing. It exists so the download flow gets a GL context once the surface is created.
 */
class ContentDownloadRenderer implements GLSurfaceView.Renderer {
    MainActivity mainActivity;

	GL10 glContext;

	public ContentDownloadRenderer(Context context) {
		// Throws ClassCastException unless the context is a MainActivity.
		mainActivity = (MainActivity)context;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mainActivity.startDownloadActivity(gl);
		glContext = gl;
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
