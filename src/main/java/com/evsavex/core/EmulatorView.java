/*
 * Paints the Emulator's shared frame bitmap into the view on each draw. setEmulator links the two
 * both ways, so the emulator's frame callback can invalidate this view after every frame.
 */
package com.evsavex.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the emulator's latest frame. Scaling mode 1 keeps the 4:3 picture whole and centred, mode
 * 2 stretches it over the whole view (the settings' 4:3 and 16:9).
 */
public class EmulatorView extends View {

	private Emulator	emulator		= null;
	private int			scalingMode		= 1;
	private final Rect	src				= new Rect();
	private final Rect	dst				= new Rect();
	private final Paint	paint			= new Paint(Paint.FILTER_BITMAP_FLAG);

	public EmulatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEmulator(Emulator emulator) {
		this.emulator = emulator;
		emulator.view = this;
	}

	public void setScalingMode(int mode) {
		scalingMode = mode;
		invalidate();
	}

	public void forceRedraw() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (emulator == null)
			return;
		Bitmap frame = emulator.getFrame();
		int w = getWidth(), h = getHeight();
		src.set(0, 0, frame.getWidth(), frame.getHeight());
		if (scalingMode == 2) {
			dst.set(0, 0, w, h);
		} else {
			// Fits the largest 4:3 box inside the view. In a 1280x720 view, h*4/3 is 960, so fw is
			// 960 and fh is 720, giving dst (160,0)-(1120,720). In an 800x800 view, fw is 800 and
			// fh is 600, giving dst (0,100)-(800,700).
			int fw = Math.min(w, h * 4 / 3);
			int fh = fw * 3 / 4;
			dst.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
		}
		canvas.drawBitmap(frame, src, dst, paint);
	}
}
