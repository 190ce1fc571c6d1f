/*
 * Holds two volatile flags, disabled and called back, inside a Binder object. As an Observer of
 * ThreadBinderObservable, it sets the matching flag when it receives a THREAD_DISABLE or
 * THREAD_CALLBACK notification and then unregisters itself, so each registration reacts to a
 * single signal.
 */
package ac.mm.android.thread;

import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Observable;
import java.util.Observer;

public class ThreadBinder implements Parcelable, Observer {
	public static final String THREAD_BINDER = "THREAD_BINDER";
	
	public static final Parcelable.Creator<ThreadBinder> CREATOR = new Creator<ThreadBinder>() {
		@Override
		public ThreadBinder createFromParcel(Parcel source) {
			return new ThreadBinder(source);
		}

		@Override
		public ThreadBinder[] newArray(int size) {
			return new ThreadBinder[size];
		}
	};
	
	/**
	 * Extending Binder lets writeToParcel write the flag holder as a binder object. The Parcel
	 * constructor then casts what readValue returns back to this type, so within one process both
	 * ThreadBinder instances share the same flags.
	 */
	private class ThreadBinderData extends Binder {
		volatile  boolean threadCallback;
		volatile  boolean threadDisable;
	}
	
	private volatile ThreadBinderData data;

	public ThreadBinder() {
		data = new ThreadBinderData();
		data.threadDisable = false;
	}

	public ThreadBinder(Parcel in) {
		data = (ThreadBinderData) in.readValue(ThreadBinderData.class.getClassLoader());
	}

	public boolean isDisable() {
		return data.threadDisable;
	}

	public void setDisable(boolean disable) {
		data.threadDisable = disable;
	}

	public boolean isThreadCallback() {
		return data.threadCallback;
	}

	public void setThreadCallback(boolean threadCallback) {
		data.threadCallback = threadCallback;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(data);
	}

	@Override
	public void update(Observable observable, Object data) {
		// This cast assumes that every Observable notifying this observer is a
		// ThreadBinderObservable.
		ThreadBinderObservable threadBinderObservable = (ThreadBinderObservable) observable;
		if (ThreadBinderObservable.THREAD_DISABLE.equals(data)) {
			setDisable(true);
			// Removing itself during notifyObservers is allowed because java.util.Observable
			// notifies from a snapshot of its observer list.
			threadBinderObservable.deleteObserver(this);
		} else if (ThreadBinderObservable.THREAD_CALLBACK.equals(data)) {
			setThreadCallback(true);
			threadBinderObservable.deleteObserver(this);
		}
	}
}
