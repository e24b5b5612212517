/*
 * Plays enter and exit layout animations on a ViewGroup's children. The type is one of the
 * negative TYPE_ANIM constants, which picks a built-in direction, or a positive value used
 * directly as an animation resource id. The shorter overloads default to the right-hand direction
 * and no listener. Entering makes the group visible first; exiting hides it at the end unless the
 * caller supplies a listener.
 */
package com.fortysevendeg.streamdin.android.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import com.fortysevendeg.streamdin.android.main.R;

public class UtilsAnimations {

	/**
	 * Negative values keep these constants apart from resource ids, which the methods take only
	 * when positive.
	 */
	public static final int TYPE_ANIM_TOP = -1;
	public static final int TYPE_ANIM_BOTTOM = -2;
	public static final int TYPE_ANIM_LEFT = -3;
	public static final int TYPE_ANIM_RIGHT = -4;
	
	/** ANIMATION IN **/
	
	public static void animationLayoutIn(Context cnt, ViewGroup l) {
		animationLayoutIn(cnt, l, TYPE_ANIM_RIGHT);
	}
	
	public static void animationLayoutIn(Context cnt, ViewGroup l, int type) {
		animationLayoutIn(cnt, l, type, null);
	}
	
	public static void animationLayoutIn(Context cnt, ViewGroup l, int type, Animation.AnimationListener listener) {
		// Any non-positive type other than the four constants, such as 0, falls back to this
		// default.
		int anim = R.anim.inlayout_right_left;
		
		if (type > 0) {
			anim = type;
		} else {
			if (type == TYPE_ANIM_TOP) {
				anim = R.anim.inlayout_top_bottom;
			} else if (type == TYPE_ANIM_BOTTOM) {
				anim = R.anim.inlayout_bottom_top;
			} else if (type == TYPE_ANIM_LEFT) {
				anim = R.anim.inlayout_from_left;
			} else if (type == TYPE_ANIM_RIGHT) {
				anim = R.anim.inlayout_right_left;
			}
		}
		
		// Whatever its prior state, the group ends up VISIBLE before the animation starts.
		l.setVisibility(View.GONE);
		l.setVisibility(View.VISIBLE);
		LayoutAnimationController lac = AnimationUtils.loadLayoutAnimation(cnt, anim);
		l.setLayoutAnimation(lac);
		// Passing null here clears any listener set by an earlier call.
		l.setLayoutAnimationListener(listener);
		l.startLayoutAnimation();
	}
	
	/** ANIMATION OUT **/
	
	public static void animationLayoutOut(Context cnt, ViewGroup l) {
		animationLayoutOut(cnt, l, TYPE_ANIM_RIGHT);
	}
	
	public static void animationLayoutOut(Context cnt, ViewGroup l, int type) {
		animationLayoutOut(cnt, l, type, null);
	}
	
	public static void animationLayoutOut(Context cnt, ViewGroup l, int type, Animation.AnimationListener listener) {
		// As on entry, an unknown non-positive type keeps this default.
		int anim = R.anim.outlayout_left_right;
		
		if (type > 0) {
			anim = type;
		} else  {
			if (type == TYPE_ANIM_TOP) {
				anim = R.anim.outlayout_bottom_top;
			} else if (type == TYPE_ANIM_BOTTOM) {
				anim = R.anim.outlayout_top_bottom;
			} else if (type == TYPE_ANIM_LEFT) {
				anim = R.anim.outlayout_to_left;
			} else if (type == TYPE_ANIM_RIGHT) {
				anim = R.anim.outlayout_to_right;
			}
		}
		
		// The group must be visible for its exit animation to be seen, even if it was hidden
		// before.
		l.setVisibility(View.VISIBLE);
		LayoutAnimationController lac = AnimationUtils.loadLayoutAnimation(cnt, anim);
		l.setLayoutAnimation(lac);
		// Only this default listener hides the group when the animation ends; a caller-supplied
		// listener must hide it itself if that is wanted.
		if (listener == null) {
			l.setLayoutAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					l.setVisibility(View.GONE);
				}
			});
		} else {
			l.setLayoutAnimationListener(listener);
		}
		l.startLayoutAnimation();
	}
}
