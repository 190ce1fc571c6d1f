/*
 * Shows an error screen built entirely in code from the launching intent's extras. The text comes
 * from CONTENT and an optional action button from BUTTON, a cancel button is always shown, and a
 * retry button appears only when a ThreadBinder is present under "THREAD_BINDER". Cancel and retry
 * report back through the application's ThreadBinderObservable, with setThreadDisable(true) and
 * setThreadCallback(true) respectively. A new intent sent to a running instance rebuilds the
 * screen. If the app is already marked as exited, the screen closes at once instead.
 */
package ac.mm.android.activity;

import ac.mm.android.app.ExpandApplication;
import ac.mm.android.thread.ThreadBinder;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.Serializable;

/**
 * 用来处理异常处理的Activity
 * 
 */
public class HandleErrorActivity extends BaseActivity {

	public static final String BUTTON = "button";

	public static final String CONTENT = "content";

	/**
	 * Serializable payload for the optional button: text is its label and action is the intent
	 * action it starts.
	 */
	public static class Button implements Serializable {
		public String text;
		public String action;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets the action button's click read "buttonComponent" from
		// the newest intent, not the first one.
		setIntent(intent);
		setContent(intent);
	}

	private void setContent(Intent intent) {
		final Bundle bundle = intent.getExtras();
		// Without extras there is nothing to show, so the screen closes immediately.
		if (bundle == null) {
			finish();
			return;
		}
		String content = bundle.getString(CONTENT);
		final Button button = (Button) bundle.getSerializable(BUTTON);
		
		LinearLayout buttonLinearLayout = new LinearLayout(this);
		buttonLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLinearLayout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		buttonLinearLayout.setGravity(Gravity.CENTER);
		
		if (button != null) {
			android.widget.Button btn = new android.widget.Button(HandleErrorActivity.this);
			btn.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
			btn.setText(button.text);
			btn.setSingleLine();
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(button.action);
					// When a "buttonComponent" extra is present, the action intent becomes
					// explicit and targets that component.
					ComponentName buttonComponent = getIntent()
							.getParcelableExtra("buttonComponent");
					if (buttonComponent != null) {
						intent.setComponent(buttonComponent);
					}
					startActivity(intent);
				}
			});
			buttonLinearLayout.addView(btn);
		}

		TextView contentTv = new TextView(HandleErrorActivity.this);
		contentTv.setTextColor(Color.BLACK);
		// String concatenation turns a missing CONTENT extra into the text "null".
		contentTv.setText("\n" + content + "\n");
		contentTv.setTextSize(16);

		android.widget.Button cancelBtn = new android.widget.Button(HandleErrorActivity.this);
		cancelBtn.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		cancelBtn.setText("取消");
		cancelBtn.setSingleLine();
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit(bundle);
			}
		});
		buttonLinearLayout.addView(cancelBtn);
		
		// Retry is offered only when a binder was passed, matching exit(), which signals only in
		// that case.
		ThreadBinder threadBinder = bundle.getParcelable("THREAD_BINDER");
		if (threadBinder!=null) {
			android.widget.Button retry = new android.widget.Button(HandleErrorActivity.this);
			retry.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
			retry.setText("重试");
			retry.setSingleLine();
			retry.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The screen finishes first, then tells the observable to run the callback.
					finish();
					((ExpandApplication) getApplication()).getThreadBinderObservable()
							.setThreadCallback(true);
				}
			});
			buttonLinearLayout.addView(retry);
		}
		
		LinearLayout linearLayout = new LinearLayout(HandleErrorActivity.this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		linearLayout.addView(contentTv);
		linearLayout.addView(buttonLinearLayout);
		linearLayout.setPadding(10, 0, 10, 0);
		ScrollView scrollView = new ScrollView(HandleErrorActivity.this);
		scrollView.setBackgroundColor(Color.WHITE);
		scrollView.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		scrollView.addView(linearLayout);
		// The views are built either way, but once the app has exited they are discarded and the
		// screen closes.
		if (((ExpandApplication) HandleErrorActivity.this.getApplication())
				.isExitedApp()) {
			exit(bundle);
		} else {
			setContentView(scrollView);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("错误信息");
		setContent(getIntent());
	}

	/**
	 * The empty body consumes the back key, so only the buttons can close this screen.
	 */
	@Override
	public void onBackPressed() {// 屏蔽按手机返回键事件
	}

	/**
	 * Shared by cancel and the exited-app path: close the screen and, only if a binder came with
	 * the intent, mark the thread disabled.
	 */
	private void exit(Bundle bundle) {
		finish();
		ThreadBinder threadBinder = bundle.getParcelable("THREAD_BINDER");
		if (threadBinder!=null) {
			((ExpandApplication) getApplication()).getThreadBinderObservable()
					.setThreadDisable(true);		
		}
	}
}
