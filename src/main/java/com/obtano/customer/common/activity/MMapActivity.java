/*
 * Base for map screens that stays registered in the application's activity stack while alive and
 * owns a bottom popup menu toggled by the menu key. The popup is built once in onCreate and is
 * dismissed both on exit and in onDestroy.
 */
package com.obtano.customer.common.activity;

import ac.mm.android.app.ExpandApplication;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.sydedex.mapapi.map.MapActivity;
import com.obtano.customer.R;
import com.obtano.customer.common.domain.MenuExitable;
import com.obtano.customer.trans.view.MenuGridView;

/**
 * 地图页面基类: the menu key toggles a popup holding the MenuGridView, whose exit item calls exit.
 */
public abstract class MMapActivity extends MapActivity implements MenuExitable {

	protected PopupWindow menuPopupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered like BaseActivity's screens, so exitApp and finishActivityByName reach it.
		((ExpandApplication) getApplication()).pushActivity(this);
		// The final true makes the popup focusable, so it takes key events while shown.
		menuPopupWindow = new PopupWindow(new MenuGridView(this), ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside or Back close the popup.
		menuPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0xcc, 0, 0, 0)));
	}

	@Override
	protected void onDestroy() {
		// Dismissing first keeps the popup window from outliving its activity.
		if (menuPopupWindow.isShowing()) {
			menuPopupWindow.dismiss();
		}
		((ExpandApplication) getApplication()).popActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (menuPopupWindow.isShowing()) {
				menuPopupWindow.dismiss();
			} else {
				// The popup is anchored to the decor view at the bottom edge with no offset and
				// spans the screen width.
				menuPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			}
			// Returning true consumes the menu key, so the default menu handling doesn't also run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 退出程序: asks first; isDisconnect is not used here.
	 */
	public void exit(Boolean isDisconnect) {
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_menu_more)
				.setTitle(R.string.exit_app).setMessage(R.string.confirm_exit)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The popup is closed before exitApp, so no window stays attached while
						// the activities finish.
						if (menuPopupWindow.isShowing()) {
							menuPopupWindow.dismiss();
						}
						((ExpandApplication) getApplication()).exitApp();
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	/**
	 * 弹出警告提示
	 */
	protected void showAlertDialog(String message) {
		// The alert can't be cancelled: only the confirm button, which has no listener, closes it.
		new AlertDialog.Builder(this).setIcon(R.drawable.alert)
				.setTitle(R.string.main_alert_title).setMessage(message)
				.setPositiveButton(R.string.confirm, null).setCancelable(false).show();
	}
}
