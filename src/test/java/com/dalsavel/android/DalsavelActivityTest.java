/*
 * Robolectric tests that launch the activity and pull out its view and the renderer it installed,
 * then drive touches and frames by hand on the test thread. The shadow turns each native call into
 * a log line under the "dalsavel" tag, and engine() reads these back in order. A proxy GL10 stands
 * in for the graphics context.
 */
package com.dalsavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DalsavelActivityTest {
	// GL rows from the bottom up, one RGB triple a pixel, two pixels a row
	private static final int[][] GL_ROWS = {{0xff0000, 0x00ff00}, {0x0000ff, 0xffffff}, {0xffff00, 0x000000}};

	private DalsavelView view;
	private GLSurfaceView.Renderer renderer;
	/**
	 * Each GL call is a no-op except glReadPixels, which writes six opaque RGBA pixels into the
	 * buffer passed as its seventh argument, four bytes a pixel; for i = 3 it writes 0xffffff into
	 * bytes 12 to 15.
	 */
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> {
				if (method.getName().equals("glReadPixels")) {
					ByteBuffer bb = (ByteBuffer) args[6];
					for (int i = 0; i < 6; ++i) {
						int rgb = GL_ROWS[i / 2][i % 2];
						bb.put(i * 4, (byte) (rgb >> 16)).put(i * 4 + 1, (byte) (rgb >> 8)).put(i * 4 + 2, (byte) rgb)
								.put(i * 4 + 3, (byte) 0xff);
					}
				}
				return null;
			});

	@Before
	public void launch() {
		DalsavelActivity activity = Robolectric.buildActivity(DalsavelActivity.class).setup().get();
		view = (DalsavelView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Holding the renderer lets each test call onSurfaceChanged and onDrawFrame itself, with
		// no GL thread involved.
		renderer = ReflectionHelpers.getField(view, "mRenderer");
	}

	private List<String> engine() {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("dalsavel"))
			lines.add(item.msg);
		return lines;
	}

	private MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		PointerProperties[] props = new PointerProperties[n];
		PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; ++i) {
			props[i] = new PointerProperties();
			// Ids 0, 3, 6… differ from the indexes 0, 1, 2…, so the expected logs show that the
			// view reports pointer ids, not indexes.
			props[i].id = i * 3;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void startShowsTheView() {
		assertTrue(view.isShown());
	}

	@Test
	public void touchesReachTheEngine() {
		// 1.7 and 2.2 are logged as 1 and 2, so coordinates are truncated.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1.7f, 2.2f));
		// The pointer index 1 sits in the action's upper bits, and only that pointer, id 3, is
		// logged, as a down (0); a move then logs every pointer with 2.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 1, 2, 30, 40));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 6, 31, 42));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << 8, 5, 6, 32, 43));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 7, 8));
		assertEquals(Arrays.asList("touch 0 0 1 2", "touch 3 0 30 40", "touch 0 2 5 6", "touch 3 2 31 42",
				"touch 3 1 32 43", "touch 0 1 7 8"), engine());
	}

	@Test
	public void surfaceChangeResizesAndEveryFrameRenders() {
		renderer.onSurfaceChanged(gl, 320, 240);
		renderer.onDrawFrame(gl);
		renderer.onDrawFrame(gl);
		assertEquals(Arrays.asList("resize 320 240", "render", "render"), engine());
	}

	@Test
	public void todosRunOnePerFrameInOrder() {
		List<Integer> ran = new ArrayList<>();
		view.addTodo(() -> ran.add(1));
		view.addTodo(() -> ran.add(2));
		renderer.onDrawFrame(gl);
		assertEquals(Arrays.asList(1), ran);
		renderer.onDrawFrame(gl);
		renderer.onDrawFrame(gl);
		assertEquals(Arrays.asList(1, 2), ran);
	}

	@Test
	public void screenshotYieldsOneUprightBitmap() {
		List<Bitmap> shots = new ArrayList<>();
		// A 2 by 3 size matches GL_ROWS: two pixels a row, three rows.
		view.layout(0, 0, 2, 3);
		// A second call made while the first bitmap is delivered yields one more
		view.programScreenshot(bitmap -> {
			shots.add(bitmap);
			view.programScreenshot(shots::add);
		});
		renderer.onDrawFrame(gl);
		renderer.onDrawFrame(gl);
		renderer.onDrawFrame(gl);
		// Three frames yield exactly two shots, so no frame captures without a pending request.
		assertEquals(2, shots.size());
		// GL row r from the bottom lands on bitmap row 2 − r; the top GL row, {0xffff00,
		// 0x000000}, becomes bitmap row 0, read back with alpha 0xff.
		for (int i = 0; i < 6; ++i)
			assertEquals(0xff000000 | GL_ROWS[i / 2][i % 2], shots.get(0).getPixel(i % 2, 2 - i / 2));
	}
}
