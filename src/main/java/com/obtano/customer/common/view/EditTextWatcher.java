/*
 * A TextWatcher that shows a clear icon on the right of one EditText while the text is non-empty,
 * and removes the icon when the text is empty. The constructor does not register the watcher, so
 * it acts only once it has been added to the edit text as a text listener. The isnull flag tracks
 * whether the icon is shown, so drawables change only on the empty/non-empty transitions rather
 * than on every keystroke.
 */
package com.obtano.customer.common.view;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.obtano.customer.R;

/**
 * 编辑框有内容时，带有删除小图标的视图，当用户修改编辑框内容时，该监听器负责监听编辑内容的改变，
 * 动态设置右侧删除图标
 */
public class EditTextWatcher implements TextWatcher{
	
	private EditText watchedEditText ;
	private static final int DEFAULT_CLEAR_ICON = R.drawable.clear_icon ;
	/**
	 * 通过setCompoundDrawablesWithIntrinsicBounds（）设置的右侧图标的资源ID
	 */
	private int clearIconId ;
	/**
	 * 编辑框内容是否为空
	 */
	private boolean isnull = true ;
	
	
	/**
	 * 默认使用资源编号为 R.drawable.clear_icon的小图标
	 * @param watchedEditText 被监听的编辑框
	 */
	public EditTextWatcher(EditText watchedEditText) {
		this(watchedEditText,DEFAULT_CLEAR_ICON) ;
	}

	public EditTextWatcher(EditText watchedEditText, int clearIconId) {
		super();
		this.watchedEditText = watchedEditText;
		this.clearIconId = clearIconId;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// A resource id of 0 means no drawable on that side, so this call removes all four
		// compound drawables.
		if (TextUtils.isEmpty(s)) {
			if (!isnull) {
				watchedEditText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
				isnull = true ;
			}
		} else {
			if (isnull) {
				// The intrinsic-bounds variant sizes the icon from the resource, so no manual
				// setBounds is needed.
				watchedEditText.setCompoundDrawablesWithIntrinsicBounds(0,0,clearIconId,0);
				isnull = false ;
			}
		}
		
	}

	
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	
	
	/**
	 * isnull is reset, so the icon is set at the new edit text's first change to non-empty.
	 */
	public void setWatchedEditText(EditText watchedEditText) {
		this.watchedEditText = watchedEditText;
		isnull = true ;
	}
	/**
	 * The new id is used at the next change from empty to non-empty. An icon that is already shown
	 * stays as it is.
	 */
	public void setClearIconId(int clearIconId) {
		this.clearIconId = clearIconId;
	}
	
}
