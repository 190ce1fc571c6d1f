package ac.mm.android.thread;

import android.os.Looper;

public class ThreadBlocker {
	private ThreadBinderObservable threadBinderObservable;
	
	public ThreadBlocker(ThreadBinderObservable threadBinderObservable) {
		this.threadBinderObservable = threadBinderObservable;
	}

	/**
	 * Polls every 500 ms until disabled, called back or interrupted, then returns the callback flag.
	 * On the main thread it returns at once.
	 */
	public boolean block(ThreadBinder threadBinder) {
		while(!threadBinder.isDisable() && !threadBinder.isThreadCallback()) {
			// never block the main thread
			if(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
				break;
			}
			// Re-adding each pass is harmless because Observable skips duplicates.
			threadBinderObservable.addObserver(threadBinder);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupted caller stops waiting and keeps its interrupt.
				Thread.currentThread().interrupt();
				break;
			}
		}
		return threadBinder.isThreadCallback();
	}
	
}
