package com.ixlevex.floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the floating action button library, which no registry serves: a clickable filled
 * circle in its colour, with its shadow and its drawable in the middle, read from the attrs of the
 * committed R. It darkens while pressed.
 */
public class FloatingActionButton extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int color;
	private final float shadowRadius;
	private final Drawable drawable;

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton);
		color = a.getColor(R.styleable.FloatingActionButton_color, Color.WHITE);
		drawable = a.getDrawable(R.styleable.FloatingActionButton_drawable);
		shadowRadius = a.getFloat(R.styleable.FloatingActionButton_shadowRadius, 10f);
		paint.setShadowLayer(shadowRadius, a.getFloat(R.styleable.FloatingActionButton_shadowDx, 0f),
				a.getFloat(R.styleable.FloatingActionButton_shadowDy, 3.5f),
				a.getColor(R.styleable.FloatingActionButton_shadowColor, Color.argb(100, 0, 0, 0)));
		a.recycle();
		setClickable(true);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int cx = getWidth() / 2;
		int cy = getHeight() / 2;
		paint.setColor(isPressed() ? Color.rgb(Color.red(color) * 3 / 4, Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4) : color);
		canvas.drawCircle(cx, cy, Math.min(cx, cy) - shadowRadius, paint);
		if (drawable != null) {
			int w = drawable.getIntrinsicWidth() / 2;
			int h = drawable.getIntrinsicHeight() / 2;
			drawable.setBounds(cx - w, cy - h, cx + w, cy + h);
			drawable.draw(canvas);
		}
	}
}
