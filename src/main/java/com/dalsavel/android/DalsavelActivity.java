/*
 * Hosts a DalsavelView as the entire content and passes pause and resume on to it. The native
 * library loads when the class initializes, so it is present before the view can reach the three
 * native entry points below.
 */
package com.dalsavel.android;

import android.app.Activity;
import android.os.Bundle;

public class DalsavelActivity extends Activity {
	private DalsavelView dalsavelView;

	static {
		System.loadLibrary("dalsavel");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dalsavelView = new DalsavelView(this, null);
		dalsavelView.setDalsavelActivity(this);
		setContentView(dalsavelView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		dalsavelView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		dalsavelView.onResume();
	}

	public native void native_update_touch(int pid, int action, int x, int y);

	public native void native_gl_resize(int width, int height);

	public native void native_gl_render();
}
