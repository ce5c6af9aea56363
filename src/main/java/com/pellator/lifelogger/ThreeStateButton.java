package com.pellator.lifelogger;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that steps through states 0, 1 and 2 on each click (no reminder, once, repeating) and
 * shows the label given for the state by its text_0, text_1 and text_2 attributes.
 */
public class ThreeStateButton extends Button {
	private CharSequence[] texts = new CharSequence[3];
	private int state = 0;

	public ThreeStateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThreeStateButton);
		texts[0] = a.getText(R.styleable.ThreeStateButton_text_0);
		texts[1] = a.getText(R.styleable.ThreeStateButton_text_1);
		texts[2] = a.getText(R.styleable.ThreeStateButton_text_2);
		a.recycle();
		setState(0);
	}

	@Override
	public boolean performClick() {
		setState((state + 1) % 3);
		return super.performClick();
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
		setText(texts[state]);
	}
}
