/*
 * Text view that shows a fixed loading message in Chinese.
 */
package ac.mm.android.view;

import android.content.Context;
import android.widget.TextView;

public class NullView extends TextView {

	public NullView(Context context) {
		super(context);
		setText("加载中。。。");
	}

}
