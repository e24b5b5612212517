/*
 * Makes a clickable span that colors its text by the link's first character and hands the stored
 * link string, not the view, to a listener when tapped.
 */
package com.fortysevendeg.streamdin.android.objects;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ClickSpan extends ClickableSpan {
	private static String COLOR_LINKS = "ffdc8226";
	private static String COLOR_USER = "ff1896da";
	private static String COLOR_HASH_TAG = "ff1bb349";
	private OnClickListener mListener;

	private String link;

	public interface OnClickListener {
		void onClick(String link);
	}

	public ClickSpan(OnClickListener listener, String link) {
		mListener = listener;
		this.link = link;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// Mentions starting with @ and hashtags starting with # get their own colors; only other
		// links are underlined here.
		String color = COLOR_LINKS;
		if (link.startsWith("@"))
			color = COLOR_USER;
		else if (link.startsWith("#"))
			color = COLOR_HASH_TAG;
		else
			ds.setUnderlineText(true);
		
		
		ds.setColor(Color.parseColor("#" + color));
	}

	@Override
	public void onClick(View widget) {
		// With a null listener the tap does nothing.
		if (mListener != null)
			mListener.onClick(link);
	}
}
