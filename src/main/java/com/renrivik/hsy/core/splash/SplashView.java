/*
 * Draws an animated splash: rotating rings, a face fading in with a blinking eye and stars, a
 * title sliding in and a status text growing into place. The constructor sets the background,
 * picks install or loading text and starts a thread on run(), which decodes bitmaps, lays them
 * out, then loops every 20 ms updating animation fields and calling postInvalidate so onDraw
 * repaints. About 1.8 s in, a handler message runs PluginHelper stage 4. release recycles the
 * bitmaps and ends the loop.
 */
package com.renrivik.hsy.core.splash;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;

import com.renrivik.hsy.core.archive.MpkInstaller;
import com.renrivik.plugin.util.PluginHelper;

import java.io.IOException;
import java.io.InputStream;

public final class SplashView extends View implements Runnable, Handler.Callback {

	/** screen width */
	private int screenWidth;

	/** screen height */
	private int screenHeight;

	private Paint paint;

	private volatile boolean running, ready, released;

	private boolean needInstall;

	private Handler handler;

	private Bitmap hiBitmap, rotateBitmap, rotateInnerBitmap, faceBitmap, eyeOpenBitmap, eyeCloseBitmap, starsBitmap,
			titleBitmap, statusBitmap, footerBitmap;

	// hi icon position
	private int hiX, hiY;
	private float rotateStep = 1.8f;
	private float outerAngle;

	// rotating circle icon position
	private int circleX, circleY;
	private float titleX;

	// title text position
	private int titleTargetX, titleY;
	private boolean showStatus = false;
	private float statusScale = 0.1f;

	// install / loading text position
	private int statusX, statusY;

	// face icon position
	private int faceX, faceY;
	private boolean eyeClosed;

	// blink eye position
	private int eyeX, eyeY;

	// stars icon
	private boolean showStars;
	private int starsX, starsY;

	// footer text position
	private int footerX, footerY;

	/**
	 * Uses a fixed density of 1.5 with rounding, e.g. dp(40) = (int)(60.5) = 60, whatever the
	 * device's real density.
	 */
	private int dp(int dp) {
		return (int) (dp * 1.5f + 0.5f);
	}

	public SplashView(Context context) {
		super(context);
		try {
			Bitmap bg = decode(context.getAssets().open(
					"loading/bg.jpg"));
			BitmapDrawable bd = new BitmapDrawable(getResources(), bg);
			setBackgroundDrawable(bd);

			MpkInstaller installer = new MpkInstaller(context);
			needInstall = !installer.isInstalled(context);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Handler(Callback) binds to the constructing thread's Looper, so handleMessage runs
		// there, not on the animation thread.
		handler = new Handler(this);
		new Thread(this).start();
	}

	public boolean handleMessage(Message msg) {
		PluginHelper.getInstance().runStage(getContext(), 4);
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until run has decoded the bitmaps and set positions, and drawing stops
		// once release clears ready.
		if (ready) {
			canvas.save();
			// Both rings share the corner circleX/circleY and each turns about its own centre;
			// drawn with no paint, they skip the alpha fade-in.
			canvas.rotate(outerAngle, circleX + rotateBitmap.getWidth() / 2f, circleY + rotateBitmap.getHeight() / 2f);
			canvas.drawBitmap(rotateBitmap, circleX, circleY, null);
			canvas.restore();

			canvas.save();
			canvas.rotate(innerAngle, circleX + rotateInnerBitmap.getWidth() / 2f, circleY + rotateInnerBitmap.getHeight() / 2f);
			canvas.drawBitmap(rotateInnerBitmap, circleX, circleY, null);
			canvas.restore();

			canvas.drawBitmap(hiBitmap, hiX, hiY, paint);
			canvas.drawBitmap(faceBitmap, faceX, faceY, paint);
			canvas.drawBitmap(eyeClosed ? eyeCloseBitmap : eyeOpenBitmap, eyeX, eyeY, paint);
			if (showStars) {
				canvas.drawBitmap(starsBitmap, starsX, starsY, paint);
			}
			canvas.drawBitmap(titleBitmap, titleX, titleY, paint);
			if (showStatus) {
				canvas.save();
				canvas.scale(statusScale, statusScale, statusX + statusBitmap.getWidth() / 2f, statusY + statusBitmap.getHeight()
						/ 2f);
				canvas.drawBitmap(statusBitmap, statusX, statusY, paint);
				canvas.restore();
			}
			canvas.drawBitmap(footerBitmap, footerX, footerY, paint);
		}
	}

	private float innerAngle;

	public void run() {
		ready = false;
		try {
			Context context = getContext();
			AssetManager manager = context.getAssets();
			hiBitmap = decode(manager
					.open("loading/ic_hi.png"));
			rotateBitmap = decode(manager
					.open("loading/ic_rotate.png"));
			rotateInnerBitmap = decode(manager
					.open("loading/ic_rotate_inner.png"));
			titleBitmap = decode(manager
					.open("loading/ic_text_hsy.png"));

			faceBitmap = decode(manager
					.open("loading/ic_logo_hs_face.png"));
			eyeOpenBitmap = decode(manager
					.open("loading/ic_logo_hs_eye_open.png"));
			eyeCloseBitmap = decode(manager
					.open("loading/ic_logo_hs_eye_close.png"));

			starsBitmap = decode(manager
					.open("loading/ic_stars.png"));
			footerBitmap = decode(manager
					.open("loading/ic_text_hzql.png"));
			if (needInstall) {
				statusBitmap = decode(manager
						.open("loading/ic_text_install.png"));
			} else {
				statusBitmap = decode(manager
						.open("loading/ic_text_loading.png"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setAlpha(0);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		// Positions are offsets from the screen centre, with the central group pushed 60 px down;
		// e.g. on a 1080 px wide screen hiX = 540 - 150 = 390.
		int offset = dp(40);

		hiX = screenWidth / 2 - dp(100);
		hiY = screenHeight / 2 - dp(220) + offset;
		circleX = screenWidth / 2 - dp(100);
		circleY = screenHeight / 2 - dp(200) + offset;
		faceX = screenWidth / 2 - dp(62);
		faceY = screenHeight / 2 - dp(160) + offset;
		eyeX = screenWidth / 2 - dp(42);
		eyeY = screenHeight / 2 - dp(146) + offset;
		starsX = screenWidth / 2 - dp(96);
		starsY = screenHeight / 2 - dp(160) + offset;
		titleTargetX = screenWidth / 2 - dp(87);
		titleY = screenHeight / 2 - dp(30) + offset;
		statusX = screenWidth / 2 - dp(55);
		statusY = screenHeight / 2 + dp(45) + offset;

		footerX = screenWidth / 2 - dp(40);
		footerY = screenHeight - dp(41);

		// The title starts dp(174) = 261 px left of the screen edge before sliding in.
		titleX = -dp(174);

		// Shares the lock with release: if release came first, the bitmaps just decoded are
		// recycled and the loop never runs; if later, release clears running and ready itself.
		synchronized (this) {
			// a splash released while its bitmaps loaded recycles them and stays stopped
			if (released) {
				release();
			}
			ready = !released;
			running = !released;
		}

		boolean messageSent = false;
		long startTime = System.currentTimeMillis();
		long hiTime = startTime;
		long textTime = startTime;
		// Backdating by 2000 ms makes the first blink, which needs 3000 ms with the eye open, come
		// about 1 s in.
		long starsTime = startTime - 2000;
		long scaleTime = 0;

		long passed = 0; // delay + cost

		while (running) {
			startTime = System.currentTimeMillis();
			// Sent once, 1800 ms after the loop begins; the animation keeps running until
			// released.
			if (!messageSent && startTime - hiTime > 1800) {
				messageSent = true;
				handler.sendEmptyMessage(0);
			}

			// At 1.8 degrees per ~20 ms frame the outer ring turns once in about 200 frames,
			// roughly 4 s; the inner turns three times as fast, and each wraps to 0 one step
			// before 360.
			outerAngle += rotateStep;
			innerAngle += rotateStep * 3;
			if (outerAngle > 360 - rotateStep) {
				outerAngle = 0;
			}
			if (innerAngle > 360 - rotateStep * 3) {
				innerAngle = 0;
			}

			int alpha = paint.getAlpha();
			// Alpha climbs by 20 per step and reaches 255 after 13 steps (260 clamped), about a
			// quarter second.
			if (alpha < 255 && startTime - textTime > 10) {
				alpha = alpha + 20;
				if (alpha > 255) {
					alpha = 255;
				}
				paint.setAlpha(alpha);
				textTime = startTime;
			}

			// The eye stays open 3000 ms and closed 200 ms; stars appear the first time the eye
			// reopens and then stay.
			if (startTime - starsTime > (eyeClosed ? 200 : 3000)) {
				eyeClosed = !eyeClosed;
				if (!showStars && !eyeClosed) {
					showStars = true;
				}
				starsTime = startTime;
			}

			// slide the title text in during the first 800 ms
			if (passed < 800) {
				float start = -dp(174);// start
				float end = dp(174) + titleTargetX;// end
				double ratioTime = passed / 800d;
				// f(t) = (t-1)^2 * ((k+1)(t-1) + k ) + 1
				double eased = ((ratioTime - 1)
						* (ratioTime - 1)
						* ((1.3f + 1) * (ratioTime - 1) + 1.3f) + 1);
				// eased runs from 0 to 1, so titleX goes from start to end + start = titleTargetX;
				// with k = 1.3 it overshoots, e.g. t = 0.8 gives 0.04 * 0.84 + 1 = 1.0336, then
				// settles back.
				titleX = (float) (eased * end + start);
			}

			// After 100 ms the status text appears and grows by 0.1 per frame from 0.1, clamped at
			// 1, so in about nine frames.
			if (passed > 100) {
				showStatus = true;

				if (statusScale < 1 && startTime - scaleTime > 1) {
					statusScale += 0.1;
					if (statusScale > 1) {
						statusScale = 1;
					}
					scaleTime = startTime;
				}
			}

			postInvalidate();

			try {
				// calculate passed time
				long cost = System.currentTimeMillis() - startTime;
				// Sleeps out the rest of a 20 ms frame; passed adds that sleep, or the frame's
				// cost when it took 20 ms or more, and the slide and status timings follow passed.
				long delay = 20 - cost;
				if (delay > 0) {
					Thread.sleep(delay);
				}
				if (delay <= 0) {
					delay = cost;
				}
				passed += delay;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * recycle all bitmaps and stop the animation
	 */
	public synchronized void release() {
		recycle(hiBitmap);
		recycle(rotateBitmap);
		recycle(rotateInnerBitmap);
		recycle(faceBitmap);
		recycle(eyeOpenBitmap);
		recycle(eyeCloseBitmap);
		recycle(starsBitmap);
		recycle(titleBitmap);
		recycle(statusBitmap);
		recycle(footerBitmap);
		hiBitmap = null;
		rotateBitmap = null;
		rotateInnerBitmap = null;
		faceBitmap = null;
		eyeOpenBitmap = null;
		eyeCloseBitmap = null;
		starsBitmap = null;
		titleBitmap = null;
		statusBitmap = null;
		footerBitmap = null;
		released = true;
		ready = false;
		running = false;
		System.gc();
	}

	/** a bitmap not loaded yet is null */
	private static void recycle(Bitmap bitmap) {
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	/** decodes the asset stream and closes it */
	private static Bitmap decode(InputStream in) throws IOException {
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

}
