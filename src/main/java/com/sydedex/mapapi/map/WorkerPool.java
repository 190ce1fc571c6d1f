/*
 * Runs a fixed set of threads that each wait for a semaphore permit and then call Callback.onTick.
 * The semaphore starts with no permits, so each signal() releases one permit and allows at most
 * one tick. stop and stopAndJoin clear active, mark the pool not running and release extra permits
 * so waiting workers wake and their loops end. stopAndJoin also waits for each thread, and both
 * methods then drop the threads and the semaphore.
 */
package com.sydedex.mapapi.map;

import java.util.concurrent.Semaphore;

class WorkerPool {
	protected Semaphore semaphore;
	protected boolean running;
	protected volatile boolean active;

	Thread threads[];
	Callback callback;

	private Runnable runnable;

	public WorkerPool(int numberOfThreads, Callback callback) {
		semaphore = new Semaphore(0, false);
		running = true;
		active = true;
		threads = null;
		this.callback = null;
		runnable = new WorkerRunnable(this);

		if (numberOfThreads > 0) {
			threads = new Thread[numberOfThreads];

			for (int i = 0; i < numberOfThreads; i++)
				threads[i] = new Thread(runnable);

			// With zero or fewer threads the callback is not kept and startThreads does nothing.
			this.callback = callback;
		}
	}

	public void startThreads() {
		if (threads == null)
			return;

		int numberOfWorkers = threads.length;
		if (numberOfWorkers == 0)
			return;
		for (int i = 0; i < numberOfWorkers; i++) {
			threads[i] = new Thread(runnable);
			threads[i].start();
		}
	}

	public void stop() {
		active = false;
		if (threads == null)
			return;
		
			wakeThreads();

			int numberOfWorkers = threads.length;
			if (numberOfWorkers == 0)
				return;

			for (int i = 0; i < numberOfWorkers; i++) {
				threads[i] = null;
			}

			threads = null;
			semaphore = null;

	}

	public void stopAndJoin() {
		active = false;
		if (threads == null)
			return;
		
			wakeThreads();

			int numberOfWorkers = threads.length;
			if (numberOfWorkers == 0)
				return;

			for (int i = 0; i < numberOfWorkers; i++) {
				if (threads[i] != null) {
					try {
						threads[i].join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					threads[i] = null;
				}
			}

			threads = null;
			semaphore = null;

	}

	private void wakeThreads() {
		running = false;
		semaphore.release(100);
	}

	protected void signal() {
		if (!running)
			return;

		if (semaphore != null) {
			semaphore.release();
		}
	}

	void processOne() {

		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (semaphore != null) {
			try {
				semaphore.acquire();
			} catch (InterruptedException e) {
			}


			if (callback != null && active) {
				callback.onTick();
			}
		}
	}

	interface Callback {
		void onTick();
	}

}
