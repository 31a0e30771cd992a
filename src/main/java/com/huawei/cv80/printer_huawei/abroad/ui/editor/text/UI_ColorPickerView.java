/*
 * Draws a row of 27 fixed colors as equal-width bands across the middle third of the view's height
 * and lets the user pick one by touching or dragging along it. onDraw records the canvas size that
 * the touch code later uses to map an x position to a color index. While the finger is down, a
 * small square popup filled with the current color floats above the band, and the listener hears
 * each new pick. Lifting or cancelling the touch hides the popup.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.text;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public class UI_ColorPickerView extends View {

	private final int[] colors = {
			Color.rgb(196, 255, 48),
			Color.rgb(119, 225, 24),
			Color.rgb(0, 179, 0),
			Color.rgb(0, 212, 127),
			Color.rgb(0, 243, 212),
			Color.rgb(0, 178, 244),
			Color.rgb(0, 120, 242),
			Color.rgb(8, 122, 237),
			Color.rgb(0, 53, 195),
			Color.rgb(0, 35, 140),
			Color.rgb(76, 78, 255),
			Color.rgb(150, 90, 255),
			Color.rgb(209, 129, 255),
			Color.rgb(255, 158, 255),
			Color.rgb(255, 108, 151),
			Color.rgb(231, 63, 87),
			Color.rgb(187, 0, 0),
			Color.rgb(233, 63, 45),
			Color.rgb(255, 110, 63),
			Color.rgb(255, 185, 57),
			Color.rgb(253, 255, 43),
			Color.rgb(254, 255, 157),
			Color.rgb(96, 96, 140),
			Color.rgb(153, 153, 153),
			Color.rgb(60, 60, 60),
			Color.rgb(0, 0, 0),
			Color.rgb(255, 255, 255)};

	/**
	 * Index of the last color reported to the listener, -1 until the first touch.
	 */
	int selectedIndex;
	/**
	 * Size of the last drawn canvas, set in onDraw; touch and popup placement divide by
	 * canvasWidth.
	 */
	int canvasWidth;
	int canvasHeight;

	Paint paint;
	OnColorChangeListener colorChangeListener;

	private PopupWindow popup;
	private View popupView;

	public UI_ColorPickerView(Context context) {
		super(context);
		this.init();
	}

	public UI_ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public UI_ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.init();
	}

	public void setonColorChangeListener(OnColorChangeListener colorChangeListener) {
		this.colorChangeListener = colorChangeListener;
	}

	// initialize the paint and the color preview popup; called in the constructors for that
	private void init() {
		this.paint = new Paint();

		this.popupView = new View(getContext());
		this.popup = new PopupWindow(popupView);

		// 25 dp converted to pixels for the current screen density, used for both sides of the
		// square preview.
		int popupDim = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
		this.popup.setHeight(popupDim);
		this.popup.setWidth(popupDim);

		this.selectedIndex = -1;
	}

	// the main drawing method for the view
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.canvasWidth = canvas.getWidth();
		this.canvasHeight = canvas.getHeight();

		// Integer division, so with a width of 540 each of the 27 bands is 20 pixels wide.
		int partSize = this.canvasWidth / this.colors.length;

		for (int i = 0; i < this.colors.length; i++) {
			this.paint.setColor(this.colors[i]);
			// Bands fill only the vertical span from one third to two thirds of the height, with
			// square corners.
			canvas.drawRoundRect(partSize * i, this.canvasHeight / 3, partSize * (i+1), this.canvasHeight * 2 / 3, 0, 0, this.paint);
		}
	}

	// the main touch control for the view; the user's motion on the view determines the color to paint
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent motionEvent) {
		switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Float band width, so x = 105 on a 540-wide view gives 105 / 20 = 5.25, which
				// truncates to index 5; the clamp below keeps touches past either edge on the
				// first or last color.
				int index = (int) (motionEvent.getX() / ((float) this.canvasWidth / this.colors.length));
				if (index >= this.colors.length) index = this.colors.length - 1;
				else if (index < 0) index = 0;

				// The listener fires only when the finger enters a new band, or when the popup is
				// hidden, as on a fresh touch.
				if (!this.popupView.isShown() || this.selectedIndex != index) {
					this.showPopup(index);
					this.selectedIndex = index;

					if (this.colorChangeListener != null) {
						this.colorChangeListener.onColorChanged(this.colors[this.selectedIndex]);
					}
				}

				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				this.popup.dismiss();
				break;
		}

		// Returns true for every event so the view keeps getting the move and up events of the
		// gesture.
		return true;
	}

	private void showPopup(int index) {
		this.popupView.setBackgroundColor(this.colors[index]);

		// Centres the popup over the band: for index 5 on a 540-wide view, 5.5 × 20 = 110, minus
		// half the popup width.
		int x = (int) ((index + .5f) * this.canvasWidth / this.colors.length - this.popup.getWidth() / 2);
		// showAsDropDown anchors below the view, so shifting up by the view height plus the popup
		// height places the popup just above it.
		int y = -(this.canvasHeight + this.popup.getHeight());

		// update moves a popup that is already showing (-1 keeps its size), while showAsDropDown
		// displays it when hidden.
		this.popup.update(this, x, y, -1, -1);
		this.popup.showAsDropDown(this, x, y);
	}

	public interface OnColorChangeListener {
		void onColorChanged(int newColor);
	}

}
