/*
 * Static view tweaks: flipping Dialog's private showing flag by reflection to keep an alert open
 * after a button click, and centring tab titles.
 */
package ac.mm.android.util.graphics;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import java.lang.reflect.Field;

public class ViewUtil {

	/**
	 * Called in a dialog button's onClick: the dialog stays open after this click.
	 */
	public static void setupDialogNotDismiss(DialogInterface dialog) {
		setShowing(dialog, false);
	}

	/**
	 * Undoes setupDialogNotDismiss: the dialog closes after this click again.
	 */
	public static void setupDialogCanDismiss(DialogInterface dialog) {
		setShowing(dialog, true);
	}

	/**
	 * Dialog.dismiss() does nothing while the dialog's mShowing flag is false.
	 */
	private static void setShowing(DialogInterface dialog, boolean showing) {
		try {
			// The field is looked up on Dialog itself, because getDeclaredField sees only fields
			// declared by that exact class, not by its subclasses.
			Field field = Dialog.class.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, showing);
		} catch (Exception e) {
			// If the field can't be found or set, the trace is printed and the dialog keeps its
			// normal close-on-click behaviour.
			e.printStackTrace();
		}
	}

	/**
	 * Centres each tab's title in its tab.
	 */
	public static void textCentered(TabWidget tabWidget) {
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			// Each tab child must contain a TextView with the id android.R.id.title.
			TextView title = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
			ViewGroup.LayoutParams params = title.getLayoutParams();
			// Making the title fill its tab gives the gravity room to centre the text in both
			// directions.
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			title.setLayoutParams(params);
			title.setGravity(Gravity.CENTER);
		}
	}

}
