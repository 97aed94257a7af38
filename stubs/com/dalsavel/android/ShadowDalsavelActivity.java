// Stand-in for the native engine library (libdalsavel), a renderer outside this project: under
// Robolectric it shadows DalsavelActivity, skips loading the library and logs what the engine is handed.
package com.dalsavel.android;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(DalsavelActivity.class)
public class ShadowDalsavelActivity extends ShadowActivity {
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	public void native_update_touch(int pid, int action, int x, int y) {
		Log.d("dalsavel", "touch " + pid + " " + action + " " + x + " " + y);
	}

	@Implementation
	public void native_gl_resize(int width, int height) {
		Log.d("dalsavel", "resize " + width + " " + height);
	}

	@Implementation
	public void native_gl_render() {
		Log.d("dalsavel", "render");
	}
}
