/*
 * Callback for when the picked time changes.
 */
package com.obtano.customer.common.view;

public interface TimePickerListener {
	/**
	 * 选取的时间改变时回调
	 */
	public void onTimeChanged();
}
