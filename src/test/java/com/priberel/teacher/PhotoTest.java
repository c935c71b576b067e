/*
 * Drives two photo flows through the whole app under Robolectric with native graphics, so bitmaps
 * really decode and keep their pixels. The first flow starts with a solid-colour test image. The
 * web page asks for a new head picture, the picker hands the photo to the clipping screen, and the
 * square cut is uploaded to the server. The second flow is the signature pad, which refuses to
 * save until a stroke has been drawn. Both tests move screen by screen with run.next and check the
 * file named by the "path" extra of the finishing activity's result intent.
 */
package com.priberel.teacher;

import static com.priberel.teacher.WorkcircleTest.pick;
import static com.priberel.teacher.WorkcircleTest.picture;
import static com.priberel.teacher.WorkcircleTest.returnTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.photoselector.ui.PhotoSelectorActivity;
import com.priberel.teacher.plugin.HandWriteSignActivity;
import com.priberel.teacher.plugin.WebInterface;
import com.priberel.teacher.ui.BlankActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.welroza.clippic.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

/** Picking and clipping a photo for the head picture, and the handwritten signature (job 40). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

	@Test
	public void pickedPhotoIsClippedToTheFrameAndBecomesTheHeadPicture() throws Exception {
		final AppRunner run = new AppRunner();
		Activity main = run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		// The helper writes a 600x400 PNG filled with rgb(200, 120, 40) into the public Pictures
		// folder. It has to exist before the picker opens, because the picker lists that folder.
		picture("me.png", 600, 400);
		// the 我的 page asks for a new head picture through the bridge
		ApplicationHelper.openBlankWindow(main, "app/qiaoma/y_my/my.html", "返回", "我的", true);
		BlankActivity page = (BlankActivity) run.next(3000);
		// Calling the object that the page's WebView registered under the name "WebInterface" does
		// what a JavaScript call from the page would.
		WebInterface bridge = (WebInterface) shadowOf((WebView) page.findViewById(R.id.webViewBlank)).getJavascriptInterface("WebInterface");
		bridge.openSetting("{\"type\":\"updateHead\"}");
		PhotoSelectorActivity picker = (PhotoSelectorActivity) run.next(2000);
		// The "clip" type makes the picker's result go on to the clipping screen instead of
		// straight back to the page.
		assertEquals("clip", picker.getIntent().getStringExtra("type"));
		pick(picker, 0);
		// returnTo asserts that the picker is finishing and feeds its result to the page, which
		// then starts the clipping activity that the next line waits for.
		returnTo(picker, page);

		MainActivity clip = (MainActivity) run.next(2000);
		View frame = clip.findViewById(R.id.clip_layout);
		AppRunner.png(clip, "clip");
		// The expected side is the frame width less a 20 dp margin on each side. For example, a
		// 480 px frame at density 1.5 gives 480 - 2 * 30 = 420.
		int side = frame.getWidth() - 2 * Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
				clip.getResources().getDisplayMetrics()));
		assertTrue(side > 0);
		// Confirming writes the cut file and closes the screen, so the result intent read below is
		// already set.
		clip.onToolButtonClick(clip.findViewById(R.id.btn_more));
		assertTrue(clip.isFinishing());
		String path = shadowOf(clip).getResultIntent().getStringExtra("path");
		Bitmap cut = BitmapFactory.decodeFile(path);
		assertEquals(side, cut.getWidth());
		assertEquals(side, cut.getHeight());
		// the photo covers the whole frame
		assertEquals(Color.rgb(200, 120, 40), cut.getPixel(0, 0) | 0xff000000);
		assertEquals(Color.rgb(200, 120, 40), cut.getPixel(side - 1, side - 1) | 0xff000000);

		// back on the page the cut picture is uploaded as the user's head picture
		returnTo(clip, page);
		// waitFor polls the callable until it returns true or 8000 ms pass, because the upload
		// runs after the page has received the cut picture.
		assertTrue(run.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppRunner.servers.store.find("attachments", "app_code", "sys.userHead") != null;
			}
		}, 8000));
		Map<String, Object> head = AppRunner.servers.store.find("attachments", "app_code", "sys.userHead");
		Bitmap uploaded = BitmapFactory.decodeFile(AppRunner.servers.store.file(String.valueOf(head.get("code"))).getPath());
		// The uploaded file has the cut's size, not the source's 600x400, so the clipped file is
		// the one that was sent.
		assertEquals(side, uploaded.getWidth());
		assertEquals(side, uploaded.getHeight());
	}

	@Test
	public void signatureIsSavedAsAPictureOnlyOnceSomethingIsDrawn() throws Exception {
		AppRunner run = new AppRunner();
		Activity main = run.logIn(run.startApp(), "demo", "zhangsan", "123456");
		// as WxPayTestActivity.handWriteClick starts it
		main.startActivity(new Intent(main, HandWriteSignActivity.class));
		HandWriteSignActivity sign = (HandWriteSignActivity) run.next(2000);
		AppRunner.png(sign, "sign-empty");

		// With nothing drawn, confirming keeps the screen open and only shows a toast.
		sign.onToolButtonClick(sign.findViewById(R.id.btn_ok));
		assertFalse(sign.isFinishing());
		assertEquals("您还没有设置签名!", ShadowToast.getTextOfLatestToast());

		View pad = sign.findViewById(R.id.lpv);
		// A horizontal stroke through the middle of the pad, inset 20 px from each side edge.
		stroke(pad, 20, pad.getHeight() / 2f, pad.getWidth() - 20, pad.getHeight() / 2f);
		sign.onToolButtonClick(sign.findViewById(R.id.btn_ok));
		assertTrue(sign.isFinishing());
		String path = shadowOf(sign).getResultIntent().getStringExtra("path");
		assertNotNull(path);
		Bitmap saved = BitmapFactory.decodeFile(path);
		assertEquals(pad.getWidth(), saved.getWidth());
		assertEquals(pad.getHeight(), saved.getHeight());
		// (5, 5) lies outside the stroke and keeps the white background, while the pad's centre
		// lies on the stroke line and is black.
		assertEquals(Color.WHITE, saved.getPixel(5, 5));
		assertEquals(Color.BLACK, saved.getPixel(pad.getWidth() / 2, pad.getHeight() / 2));
	}

	/** A finger drawing a line across the view. */
	private static void stroke(View v, float x0, float y0, float x1, float y1) {
		// All events share the down time t, so the pad sees them as one gesture. There are ten
		// moves 10 ms apart, each a tenth further along, and the up comes at t + 120. For example,
		// with x0 = 20 and x1 = 460, move 5 is at x = 240.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
	}
}
