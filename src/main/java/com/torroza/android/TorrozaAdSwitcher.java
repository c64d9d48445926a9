/*
 * Holds ad layouts and animates between them, with one-second fade in and fade out by default.
 * setAnimationType swaps in a slide or translate pair by name, and addAdView adds each new ad
 * while removing older ones so that no more than two remain. On SDK level 7 and above,
 * onDetachedFromWindow catches an IllegalArgumentException thrown on detach and stops flipping.
 */
package com.torroza.android;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

class TorrozaAdSwitcher extends ViewFlipper{
	
	/**
	 * current is the most recently added ad; previous is the one addAdView removes on the next
	 * call.
	 */
	private View previous;
	private View current;
	private Context context;

	public TorrozaAdSwitcher(Context context) {
		this(context, null);
	}	
	
	public TorrozaAdSwitcher(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
		Animation s_in = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_in);
		s_in.setDuration(1000);
		Animation s_out = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_out);

		s_out.setDuration(1000);
		this.setInAnimation(s_in);
		this.setOutAnimation(s_out);
		// The first view also plays the in-animation.
		this.setAnimateFirstView(true);
	}
	
	/**
	 * A workaround for Issue 6191
	 * <http://code.google.com/p/android/issues/detail?id=6191>
	 **/
	protected void onDetachedFromWindow() {
		// The SDK level is read as a string and parsed; for example, "8" gives 8, so the guarded
		// path is taken.
		String androidVersion=Build.VERSION.SDK;
		if(Integer.parseInt(androidVersion)>=7){
			try {
			super.onDetachedFromWindow();
			}
			catch (IllegalArgumentException e) { 
				TorrozaLogger.log("Android project  issue 6191  <http://code.google.com/p/android/issues/detail?id=6191>  workaround.");
			} finally {
				// Stopping the flip runs on this path whether or not the exception was thrown.
				super.stopFlipping ();
			}
		}
		else{
			super.onDetachedFromWindow();
		}
	}	

	private Animation inFromRightAnimation() {

		// Moves from one parent width to the right to its normal place with y unchanged, over 500
		// ms, speeding up; setAnimationType stretches it to 1000 ms.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(500);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}	
	
	private Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(500);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				+1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(500);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}		
	
	/**
	 * Animation Type possible values
	 * fade_in_out, right_in_left_out, left_in_right_out, slide_in_out
	 **/
	public void setAnimationType(String aAnimationType) {
		// Names are matched ignoring case; an unknown name leaves the current animations in place.
		if (aAnimationType.equalsIgnoreCase("slide_in_out")) {
			Animation s_in = AnimationUtils.loadAnimation(context,
					android.R.anim.slide_in_left);
			s_in.setDuration(1000);
			Animation s_out = AnimationUtils.loadAnimation(context,
					android.R.anim.slide_out_right);
			s_out.setDuration(1000);
			this.setInAnimation(s_in);
			this.setOutAnimation(s_out);
		} else if (aAnimationType.equalsIgnoreCase("fade_in_out")) {
			Animation s_in = AnimationUtils.loadAnimation(context,
					android.R.anim.fade_in);
			s_in.setDuration(1000);
			Animation s_out = AnimationUtils.loadAnimation(context,
					android.R.anim.fade_out);
			s_out.setDuration(1000);
			this.setInAnimation(s_in);
			this.setOutAnimation(s_out);
		} else if (aAnimationType.equalsIgnoreCase("left_in_right_out")) {
			Animation s_in =  inFromLeftAnimation();
			s_in.setDuration(1000);
			Animation s_out = outToRightAnimation();
			s_out.setDuration(1000);
			this.setInAnimation(s_in);
			this.setOutAnimation(s_out);
		} else if (aAnimationType.equalsIgnoreCase("right_in_left_out")) {
			Animation s_in =  inFromRightAnimation();
			s_in.setDuration(1000);
			Animation s_out = outToLeftAnimation();
			s_out.setDuration(1000);
			this.setInAnimation(s_in);
			this.setOutAnimation(s_out);
		}
	}
	
	/**
	 * Tracing ads A, B, C: after A, both fields are A and there is one child; B removes A, leaving
	 * B alone; C's removal of A does nothing, leaving B and C; D removes B, leaving C and D.
	 */
	public  void addAdView(TorrozaAdLayout view){
		if(previous != null){
			removeView(previous);
			previous = current;
			current = view;
		}else{
			current = view;
			previous = view;
		}
		addView(view);
	}	
}
