/*
 * Base popup that toggles itself from its anchor's clicks: a click calls onAnchorClick, then
 * dismisses the popup if it is showing or calls the subclass's show otherwise.
 */
package ac.mm.android.view;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.PopupWindow;

public abstract class MPopupWindow extends PopupWindow {
	private volatile boolean clickable = true;
	
	public MPopupWindow(View contentView, View anchor, int width, int height) {
		super(contentView, width, height);
		setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// For 300 ms after a dismiss, anchor clicks are ignored, so a click arriving right
				// after the popup closed, such as one on the anchor that also counted as an
				// outside touch, does not reopen it.
				clickable = false;
				new Thread(new Runnable() {//Delayed response
					@Override
					public void run() {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						clickable = true;
					}
				}).start();
			}
		});
        
        anchor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickable) {
					onAnchorClick(v);
					
					if (isShowing()) {
						dismiss();
					} else {
						show();
					}
				}
			}
		});
	}
	
	public abstract void show();
	
	protected void onAnchorClick(View v) { }
}
