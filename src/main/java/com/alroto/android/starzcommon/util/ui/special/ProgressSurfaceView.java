/*
 * SurfaceView that draws an animated spinner from a sprite sheet on a low-priority background
 * thread. The surface callbacks control the thread's life: surfaceCreated decodes the sheet if it
 * is not loaded yet and starts a DrawingThread, surfaceChanged sets the draw bounds, and
 * surfaceDestroyed stops the thread and recycles the bitmap. The shared lock makes each frame's
 * draw exclusive with bitmap recycling and visibility changes. frameIndex advances once per loop
 * and picks the frame, wrapping every 24.
 */
package com.alroto.android.starzcommon.util.ui.special;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.progress.SpinnerRenderer;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

/**
 * Custom surface for progress
 */
public class ProgressSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	public final SpinnerRenderer spinner;
	public final Object lock = new Object();

	public ProgressSurfaceView.DrawingThread drawThread;

	public int frameIndex = 0;

	public ProgressSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setFocusable(false);
		setFocusableInTouchMode(false);
		// The surface is transparent and sits above the window, so the spinner shows over the
		// content behind it.
		setZOrderOnTop(true);
		final SurfaceHolder holder = getHolder();
		holder.setFormat(PixelFormat.TRANSPARENT);
		holder.addCallback(this);

		spinner = new SpinnerRenderer(context, attrs);

		AppUtil.getActivityFromView(this);
	}

	@Override
	public void setAlpha(float alpha)
	{
		super.setAlpha(alpha);

		// View alpha from 0 to 1 is mapped to a paint alpha from 0 to 255; 0.5 gives 127.
		spinner.paint.setAlpha((int) (alpha * 255));
	}

	@Override
	public void setVisibility(int visibility)
	{
        // Taken under the draw lock, so visibility never changes while a frame is drawing.
        synchronized (lock)
        {
            super.setVisibility(visibility);
        }
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		getPaddingTop();
		// The spinner draws into the full surface size reported here.
		spinner.bounds = new Rect(0, 0, width, height);
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder)
	{
		if (spinner.bitmap == null)
		{
			// sprite sheet of 6 columns by 4 rows
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			spinner.bitmap = BitmapFactory.decodeResource(spinner.resources, R.drawable.spinner_all_24fps, options);
			// The sheet holds 24 frames, matching totalNumFrames, so each frame is a quarter of
			// the height and a sixth of the width.
			spinner.frameHeight = spinner.bitmap.getHeight() / 4;
			spinner.frameWidth = spinner.bitmap.getWidth() / 6;
		}

		// start to drawing
		drawThread = new ProgressSurfaceView.DrawingThread(holder);
		drawThread.start();
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder)
	{
		drawThread.running = false;
		// The interrupt cuts short any sleep between frames, so the loop sees running set to false
		// quickly.
		drawThread.interrupt();
		drawThread = null;
		// The draw loop draws under the same lock, so a frame in progress ends before the bitmap
		// is recycled.
		synchronized (lock)
		{
			final Bitmap bitmap = spinner.bitmap;
			if (bitmap != null)
				bitmap.recycle();
			spinner.bitmap = null;
		}
	}

	public final class DrawingThread extends Thread
	{
		public final int         totalNumFrames;
		/**
		 * Countdown step in MS.
		 */
		public final long        countdownStepMs;

		public volatile boolean running     = false;
		public final SurfaceHolder holder;

		public DrawingThread(SurfaceHolder holder)
		{
			super("ProgressDrawingThread");

			totalNumFrames = 24;

			// The integer cast truncates: 300/24 gives 12 ms and 600/24 gives 25 ms.
			countdownStepMs = (long) (1.0f * (AppUtil.isPortalTv ? 300L
						: 600L) / totalNumFrames);

			setPriority(MIN_PRIORITY);
			this.holder = holder;
			running = true;
		}

		@Override
		public final void run()
		{
			long targetTime = SystemClock.uptimeMillis();

			while (running)
			{
				synchronized (lock)
				{
					// Checked again inside the lock, because surfaceDestroyed may have stopped the
					// thread while it waited.
					if (!running)
						return;
					final Canvas canvas = holder.lockCanvas();
					if (canvas == null)
					{
						// A null canvas means the surface is no longer available, so the thread
						// ends.
						return;
					}
					try
					{
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						spinner.draw(canvas, frameIndex % totalNumFrames);
					}
					finally
					{
						try
						{
							holder.unlockCanvasAndPost(canvas);
						}
						catch (IllegalArgumentException e)
						{
							running = false;
							return;
						}
						catch (IllegalStateException e)
						{ // On repeated exit/enter state can mess
							running = false;
							return;
						}
					}
				}

				final long savedTargetTime = targetTime;
				targetTime = SystemClock.uptimeMillis();

				// The sleep target is twice the step, minus the time since the previous
				// measurement; with the 25 ms step and 10 ms elapsed the thread sleeps 40 ms, and
				// it does not sleep when the result is zero or less.
				long delay = countdownStepMs * 2 - (targetTime - savedTargetTime);
				if (delay > 0)
				{
					try
					{
						sleep(delay);
					}
					catch (InterruptedException e)
					{ /* not worried */
					}
				}

				frameIndex++;
			}
		}
	}
}
