/*
 * Draws one tag as white text on a tag background, followed by a 35 by 35 pixel delete icon, both
 * centered vertically in a horizontal row. Clicks on the tag and on the icon are handled by
 * listeners that the caller passes to the two setters.
 */
package com.pellator.lifelogger;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TagView extends LinearLayout {
	private ImageView iv_delete;
	private TextView tv_tag;

	public TagView(Context context) {
		super(context);

		tv_tag = new TextView(context);
		tv_tag.setId(R.id.tv_tag);
		tv_tag.setBackgroundResource(R.drawable.tag_bg);
		tv_tag.setPadding(10, 5, 10, 5);
		tv_tag.setTextColor(Color.WHITE);

		LinearLayout.LayoutParams cparams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		cparams.gravity = Gravity.CENTER_VERTICAL;

		addView(tv_tag, cparams);

		iv_delete = new ImageView(context);
		iv_delete.setId(R.id.iv_delete);
		iv_delete.setBackgroundResource(android.R.drawable.ic_delete);

		LinearLayout.LayoutParams cparams1 = new LinearLayout.LayoutParams(35,
				35);
		cparams1.gravity = Gravity.CENTER_VERTICAL;

		addView(iv_delete, cparams1);

	}

	/**
	 * The delete icon's tag holds the same text, so a delete listener can tell from the clicked
	 * view which tag to remove.
	 */
	public void setText(String text) {
		tv_tag.setText(text);
		iv_delete.setTag(text);
	}

	public CharSequence getText() {
		return tv_tag.getText();
	}

	/**
	 * Compares the shown text exactly, case-sensitively.
	 */
	public boolean equalTag(String str) {
		return tv_tag.getText().toString().equals(str);
	}

	public void setOnTagClickListener(View.OnClickListener listener) {
		tv_tag.setOnClickListener(listener);
	}

	public void setOnDeleteClickListener(View.OnClickListener listener) {
		iv_delete.setOnClickListener(listener);
	}
}
