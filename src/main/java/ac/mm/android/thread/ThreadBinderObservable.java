/*
 * Broadcasts a disable or callback signal to every registered ThreadBinder. Each call marks the
 * observable as changed first, because notifyObservers delivers nothing otherwise. The observer
 * counts logged before and after show how many ThreadBinders unregistered themselves in response.
 */
package ac.mm.android.thread;

import android.util.Log;

import java.util.Observable;

public class ThreadBinderObservable extends Observable {
	private static final String TAG = "ThreadBinderObservable";
	public static final String THREAD_CALLBACK = "THREAD_CALLBACK";
	public static final String THREAD_DISABLE = "THREAD_DISABLE";

	public void setThreadDisable(boolean threadDisable) {
		Log.d(TAG, "Observers count before setThreadDisable=" + countObservers());
		setChanged();
		notifyObservers(THREAD_DISABLE);
		Log.d(TAG, "Observers count after setThreadDisable=" + countObservers());
	}

	public void setThreadCallback(boolean threadCallback) {
		Log.d(TAG, "Observers count before setThreadCallback=" + countObservers());
		setChanged();
		notifyObservers(THREAD_CALLBACK);
		Log.d(TAG, "Observers count after setThreadCallback=" + countObservers());
	}
}
