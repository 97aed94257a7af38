/*
 * A GLSurfaceView that passes touch input, surface size changes and per-frame drawing to native
 * methods on a DalsavelActivity, which must be set with setDalsavelActivity before touches or
 * frames arrive. Other threads queue Runnables with addTodo, and the render thread runs at most
 * one of them per frame before drawing. A callback set with programScreenshot is taken on the next
 * frame and receives a Bitmap read back from the framebuffer before that frame's native render
 * call.
 */
package com.dalsavel.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DalsavelView extends GLSurfaceView {
	private String TAG = "DalsavelView";
	private DalsavelActivity dalsavelActivity;
	/**
	 * Shared by the threads calling addTodo and the render thread, and always locked on the queue
	 * itself.
	 */
	private Queue<Runnable> todos;
	/**
	 * Guarded by the view's monitor; only one can be pending, so a second programScreenshot call
	 * before the next frame replaces the first.
	 */
	private OnScreenshotCallback onScreenshotCallback;

	public DalsavelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRenderer(new DalsavelRenderer());
		requestFocus();
		setFocusableInTouchMode(true);
		todos = new LinkedList<Runnable>();
		onScreenshotCallback = null;
	}

	public void setDalsavelActivity(DalsavelActivity dalsavelActivity) {
		this.dalsavelActivity = dalsavelActivity;
	}

	public void addTodo(Runnable todo) {
		synchronized (todos) {
			todos.add(todo);
		}
	}

	public synchronized void programScreenshot(OnScreenshotCallback screenshotCallback) {
		this.onScreenshotCallback = screenshotCallback;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// For down and up events, idx selects the pointer that changed.
		int idx = event.getActionIndex();
		int pid = event.getPointerId(idx);

		// A move event has no single changed pointer, so every active pointer's position is sent.
		if (action == MotionEvent.ACTION_MOVE) {
			for (int i = 0; i < event.getPointerCount(); ++i) {

				pid = event.getPointerId(i);
				updateTouch(pid, action, event.getX(i), event.getY(i));
			}
		} else {
			// Secondary pointer down and up become plain down and up, so the native side gets one
			// code per transition and tells pointers apart by id.
			if (action == MotionEvent.ACTION_POINTER_DOWN)
				action = MotionEvent.ACTION_DOWN;
			else if (action == MotionEvent.ACTION_POINTER_UP)
				action = MotionEvent.ACTION_UP;
			updateTouch(pid, action, event.getX(idx), event.getY(idx));
		}

		return true;
	}

	private void updateTouch(int pid, int action, float x, float y) {
		// The float coordinates are cut toward zero, so 12.9 becomes 12.
		dalsavelActivity.native_update_touch(pid, action, (int) x, (int) y);
	}

	private class DalsavelRenderer implements Renderer {
		public long time = 0;
		public short framerate = 0;
		public long fpsTime = 0;
		public long frameTime = 0;
		public float avgFPS = 0;

		@Override
		public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		}

		@Override
		public void onSurfaceChanged(GL10 unused, int width, int height) {
			dalsavelActivity.native_gl_resize(width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {

			time = SystemClock.uptimeMillis();

			// Once per second, add the frames counted in that second
			if (time >= frameTime + 1000) {
				frameTime = time;
				avgFPS += framerate;
				framerate = 0;
			}

			// Every three seconds, average the accumulated counts and reset
			if (time >= fpsTime + 3000) {
				fpsTime = time;
				avgFPS /= 3;
				avgFPS = 0;
			}
			// This is counted after the checks, so a frame that crosses a one-second boundary
			// counts toward the new second.
			++framerate;

			synchronized (todos) {
				// Only one task runs per frame, so five queued tasks take five frames, and addTodo
				// callers block while a task runs under the lock.
				if (!todos.isEmpty()) {
					Runnable task = todos.poll();
					if (task != null) {
						Log.d(TAG, "Running...");
						task.run();
					}			
				}
			}

			// The callback runs on the render thread and is taken and cleared in one step, so each
			// programScreenshot call, even one made while a bitmap is delivered, yields one bitmap.
			final OnScreenshotCallback screenshotCallback;
			synchronized (DalsavelView.this) {
				screenshotCallback = onScreenshotCallback;
				onScreenshotCallback = null;
			}
			if (screenshotCallback != null) {
				screenshotCallback.onScreenshot(takeScreenshot(gl));
			}

			gl.glLoadIdentity();
			dalsavelActivity.native_gl_render();
		}

		private Bitmap takeScreenshot(GL10 gl) {
			int w = getWidth();
			int h = getHeight();
			int size = w * h;
			// Four bytes per RGBA pixel; a 1080x1920 view needs 8,294,400 bytes.
			ByteBuffer bb = ByteBuffer.allocateDirect(size * 4);
			bb.order(ByteOrder.nativeOrder());
			gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
			int[] pixels = new int[size];
			bb.asIntBuffer().get(pixels);

			// OpenGL rows start at the bottom, so fill the bitmap upside down
			Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			// Offset size - w with stride -w starts at the last source row and walks upward; with
			// w=4 and h=3, offset 8 puts source row 2 into bitmap row 0.
			bm.setPixels(pixels, size - w, -w, 0, 0, w, h);
			short[] buf = new short[size];
			ShortBuffer sb = ShortBuffer.wrap(buf);
			bm.copyPixelsToBuffer(sb);

			// Swap the red and blue channels so the colors match Android's
			// bitmap layout
			for (int i = 0; i < size; ++i) {
				short v = buf[i];
				// This swaps the 5-bit fields at each end of the 16-bit value, so 0xF800 becomes
				// 0x001F.
				buf[i] = (short) (((v & 0x1f) << 11) | (v & 0x07e0) | ((v & 0xf800) >> 11));
			}
			((Buffer) sb).rewind();
			bm.copyPixelsFromBuffer(sb);
			return bm;
		}
	}

	public interface OnScreenshotCallback {
		public void onScreenshot(Bitmap bitmap);
	}
}
