/*
 * Base screen class that wires a header bar from layout ids and passes a go-home request back up
 * the activity stack. initNavTopBar and initBottomLine look up views by id and, depending on each
 * view's exact runtime class, either decode an icon into it or hook its clicks to
 * leftButtonClicked and rightButtonClicked, which subclasses override; the left side defaults to
 * back. onActivityResult finishes this screen whenever a child returns data with toHome set, so a
 * chain of screens unwinds one level per finish.
 */
package com.obtano.customer.common.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class NavigationActivity extends MBaseActivity {
    /**
     * Request codes shared by subclasses for startActivityForResult, plus RESULT_TO_HOME as a
     * result code.
     */
    public static final int LAUNCH_LOGIN_REQ=111;
    public static final int ORDER_INFO_REQ=110;
    public static final int RESULT_TO_HOME = 9999;
    public static final int SUBMIT_ORDER_REQ=112;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When data is present but toHome is false, the superclass handler is not called; it runs
        // only when the data intent is null.
        if (data != null) {
            boolean isToHomePage = data.getBooleanExtra("toHome", false);
            if (isToHomePage) {
                // Forwarding the same result code and data lets the caller repeat this check and
                // finish as well.
                setResult(resultCode, data);
                finish();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected TextView titleView;
    protected Button leftButton;
    protected ImageView leftImageView;
    protected Button rightButton;
    protected ImageView rightImageView;
    public void initNavTopBar(int titleResId, int leftResId, int leftIconId, int rightResId, int rightIconId){
        titleView=(TextView)findViewById(titleResId);
        View leftView=findViewById(leftResId);
        if(leftView!=null) {
            // The match is on the exact class name, so a subclass such as ImageButton matches
            // neither branch and is left untouched; a missing (null) view is skipped.
            if(leftView.getClass().getName().equals(ImageView.class.getName())) {
                leftImageView=displayImage(leftView, leftIconId);
              }
            else if(leftView.getClass().getName().equals(Button.class.getName())){
                leftButton=(Button)leftView;
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        leftButtonClicked();
                    }
                });
            }
        }
        View rightView=findViewById(rightResId);

        if(rightView!=null) {
            if(rightView.getClass().getName().equals(ImageView.class.getName())) {
               rightImageView=displayImage(rightView, rightIconId);
            }
            else if(rightView.getClass().getName().equals(Button.class.getName())){
                rightButton=(Button)rightView;
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rightButtonClicked();
                    }
                });
            }
        }

    }

    public void initBottomLine(int bottomResId, int bottomIconId){
        View bottomView=findViewById(bottomResId);
        if(bottomView!=null) {
            if(bottomView.getClass().getName().equals(ImageView.class.getName())) {
                displayImage(bottomView, bottomIconId);
            }
        }
    }
    protected void rightButtonClicked(){

    }

    protected void leftButtonClicked(){
        onBackPressed();
    }

    /**
     * Decodes the drawable into a bitmap and casts the view, so a view that is not an ImageView
     * throws ClassCastException; returns the same view so callers can keep a reference to it.
     */
    protected ImageView displayImage(View view, int resId){
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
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
}
