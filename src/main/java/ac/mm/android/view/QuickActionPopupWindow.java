/*
 * Popup that drops down below its anchor and then slides a separate view sideways with a bouncing
 * motion. Toggling it from the anchor's clicks comes from MPopupWindow.
 */
package ac.mm.android.view;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

public class QuickActionPopupWindow extends MPopupWindow {
	private Context context;
	private View anchor, animationView;
	
	public QuickActionPopupWindow(Context context, View contentView, View anchor, View animationView, int width, int height) {
		super(contentView, anchor, width, height);
		this.context = context;
		this.anchor = anchor;
		this.animationView = animationView;
	}

	@Override
	public void show() {
		show(anchor);
		// The view moves from an x offset of 150 pixels to 5 over 700 ms. Fill-after keeps it at
		// the final offset afterwards instead of snapping back.
		TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE,150f,
				Animation.ABSOLUTE,5f,
				Animation.ABSOLUTE,0f,
				Animation.ABSOLUTE,0f);
		ta.setDuration(700);
		ta.setFillAfter(true);
		Interpolator interpolator = AnimationUtils.loadInterpolator(context, android.R.anim.bounce_interpolator);
		ta.setInterpolator(interpolator);
		animationView.startAnimation(ta);
	}
	
	protected void show(View anchor) {
		showAsDropDown(anchor);
	}
}
