/*
 * Map screen with a header bar. initNavTopBar looks up the title, left and right views. Plain
 * ImageViews get a decoded drawable. Plain Buttons are wired to leftButtonClicked and
 * rightButtonClicked, which subclasses override. Left defaults to onBackPressed, which here
 * finishes the activity.
 */
package com.obtano.customer.common.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtano.customer.ui.MainTab;

/**
 * 带顶部导航栏的地图页面
 * @see MMapActivity
 */
public class MapNavigationActivity extends MMapActivity{
	
	protected TextView titleView;
	protected Button leftButton;
	protected ImageView leftImageView;
	protected Button rightButton;
	protected ImageView rightImageView;
	
	public void initNavTopBar(int titleId,int leftId,int leftResId,int rightId,int rightResId){
		titleView=(TextView)findViewById(titleId);
		
		View leftView=findViewById(leftId);
		if(leftView!=null){
			// Compares exact class names, so a subclass such as ImageButton matches neither branch
			// and leaves both left fields null.
			if(leftView.getClass().getName().equals(ImageView.class.getName())){
				leftImageView=displayImage(leftView,leftResId);
			}else if(leftView.getClass().getName().equals(Button.class.getName())){
				leftButton=(Button)leftView;
				leftButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						leftButtonClicked();
					}
				});
			}
		}
		
		View rightView=findViewById(rightId);
		if(rightView!=null){
			// Same exact-class check as the left side; a missing view skips the branch silently.
			if(rightView.getClass().getName().equals(ImageView.class.getName())){
				rightImageView=displayImage(rightView,rightResId);
			}else if(rightView.getClass().getName().equals(Button.class.getName())){
				rightButton=(Button)rightView;
				rightButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						rightButtonClicked();
					}
				});
			}
		}
	}
	public void initBottomLine(int bottomViewId,int resId){
		View bottomView=findViewById(bottomViewId);
		if(bottomView!=null){
			// Only an exact ImageView gets the image; any other view type is left unchanged.
			if(bottomView.getClass().getName().equals(ImageView.class.getName())){
				displayImage(bottomView,resId);
			}
		}
	}
	
	/**
	 * Empty hook, so the right button does nothing unless a subclass overrides it.
	 */
	protected void rightButtonClicked(){
		
	}
	
	protected void leftButtonClicked(){
		onBackPressed();
	}
	
	private ImageView displayImage(View view,int resId){
		// Decodes the full bitmap from resources on every call; nothing is cached between calls.
		Bitmap bitmap= BitmapFactory.decodeResource(getResources(), resId);
		ImageView imageView = (ImageView) view;
		 imageView.setImageBitmap(bitmap);
		return imageView;
	}

	public TextView getTitleView() {
		return titleView;
	}

	public void setTitleView(TextView titleView) {
		this.titleView = titleView;
	}

	/**
	 * Only delegates to the parent; it is an override point for subclasses.
	 */
	@Override
	public void exit(Boolean isDisconnect) {
		super.exit(isDisconnect);
	}
	public Button getLeftButton() {
		return leftButton;
	}
	public void setLeftButton(Button leftButton) {
		this.leftButton = leftButton;
	}
	public Button getRightButton() {
		return rightButton;
	}
	public void setRightButton(Button rightButton) {
		this.rightButton = rightButton;
	}

	@Override
	public void onBackPressed() {
		// Finishes the activity instead of doing the default back handling, so leftButtonClicked
		// also ends up here.
		finish();
	}

	public void setNavTitle(int titleId){
		// Needs initNavTopBar first, because titleView stays null until then.
		titleView.setText(titleId);
	}

	/**
	 * 跳转到首页
	 */
	protected void goHome() {
		Intent intent = new Intent(this, MainTab.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}
}
