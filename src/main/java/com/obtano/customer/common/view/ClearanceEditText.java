/*
 * An EditText that shows a clear icon at its right edge while it holds text, and empties itself
 * when that icon area is tapped. A text watcher added at construction calls setEditTextDrawable on
 * every change. The isnull flag records whether the icon is shown, so the drawables are set only
 * when the text goes from empty to non-empty or back. onTouchEvent reads the same flag to decide
 * whether a tap clears the text, then notifies any registered ClearanceListener. The IME Done
 * action hides the soft keyboard, and setError shows non-empty messages in grey.
 */
package com.obtano.customer.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obtano.customer.R;

/**
 * 带有删除内容作用的编辑输入框
 */
public class ClearanceEditText extends EditText {
	/**
	 * Optional. It is called after each clear that a tap on the icon triggers.
	 */
	private ClearanceListener clearanceListener ;
	private Drawable rightImage;
	/**
	 * When false, setEditTextDrawable leaves the compound drawables as they are, so later edits
	 * neither show nor hide the icon.
	 */
	private boolean canClearance = true ;
	private static final String Tag = "ClearanceEditText";
	private Rect imageBounds;//删除图标的限制范围
	/**
	 * True while the icon is not shown. It starts true to match a view that has no compound
	 * drawables yet.
	 */
	private boolean isnull = true ;

	public ClearanceEditText(Context context) {
		super(context);
		initEditText();
	}

	public ClearanceEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initEditText();
	}

	public ClearanceEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initEditText();
	}

	private void initEditText() {
		// The drawable is loaded once and reused each time the icon is shown.
		rightImage = getContext().getResources().getDrawable(R.drawable.clear_icon);
		setEditTextDrawable();
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This fires for every change, including setText("") from a tap on the icon, which
				// is how clearing also hides the icon.
				setEditTextDrawable();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// 软键盘右下角显示完成按钮
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					clearSoftKey();// 点击键盘上的完成按钮时，清除软键盘
					/**
					 * 将光标移到最后，不然当多次点击后，光标会跑到首字那里
					 */
					setSelection(getText().length());
					return true;
				} else {
					// Other actions return false, so the default editor handling still runs for
					// them.
					return false;
				}

			}
		});
	}

	@Override
	public void setError(CharSequence error) {
		/**
		 * 如果错误信息为空，设置父类的错误信息为null;如果不为空,则新建一个带字体颜色的文本对象作为错误信息
		 * 放置于错误提示信息中，并设置父类的错误信息.
		 */
		if(TextUtils.isEmpty(error)){
			super.setError(null);
		}else {
			CharSequence html = Html.fromHtml("<font color='grey'>"+error+"</font>");
			super.setError(html);
		}
	}



	protected void clearSoftKey() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	private void setEditTextDrawable() {
		if (canClearance) {
			if (TextUtils.isEmpty(getText())) {//文本框为空的情况下，删除按钮不显示
				if (!isnull) {
					setCompoundDrawables(null, null, null, null);
					isnull = true ;
				}
			} else {//非空情况下，显示删除按钮
				if (isnull) {
					// setCompoundDrawables draws with the drawable's own bounds, which are empty
					// by default, so they are set to the intrinsic size first.
					rightImage.setBounds(0, 0, rightImage.getIntrinsicWidth(), rightImage.getIntrinsicHeight());
					setCompoundDrawables(null, null, rightImage, null);
					isnull = false;
				}
			}
		}

	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		rightImage = null;
		imageBounds = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the finger-up action is checked, so the clear happens at most once per tap.
		if (rightImage != null && event.getAction() == MotionEvent.ACTION_UP) {
			// These bounds were set to the intrinsic size when the icon was first shown, and only
			// their width is used here.
			imageBounds = rightImage.getBounds() ;
			//当前点击的位置
			int touchX = (int) event.getRawX() ;
			Rect rect = new Rect() ;
			boolean visible = getGlobalVisibleRect(rect) ;

			// 删除图标显示时，点击位置落在右侧删除图标区域内才清空内容
			if (!isnull && visible && touchX > rect.right - imageBounds.width() * 2) {
				setText("");
				// The event is turned into a cancel before it is passed on, so the base view does
				// not handle the tap as an ordinary touch release.
				event.setAction(MotionEvent.ACTION_CANCEL);
				if(clearanceListener != null){
					clearanceListener.afterClearance();
				}
			}
		}
		return  super.onTouchEvent(event);
	}

	public void setCanClearance(boolean canClearance) {
		this.canClearance = canClearance;
	}

	public void setClearanceListener(ClearanceListener clearanceListener) {
		this.clearanceListener = clearanceListener;
	}

	/**
	 * 内容清除的监听器
	 */
	public interface ClearanceListener{
		public void afterClearance() ;
	}
}
