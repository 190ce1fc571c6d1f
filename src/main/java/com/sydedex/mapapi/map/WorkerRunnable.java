/*
 * Worker loop: while the pool is active it calls processOne, ignores any exception, then sleeps 30
 * ms before the next pass.
 */
package com.sydedex.mapapi.map;

class WorkerRunnable implements Runnable {
	final WorkerPool owner;

	WorkerRunnable(WorkerPool owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		while (owner.active) {
			try {

				owner.processOne();

			} catch (Exception e) {
			
			}

			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
