/*
 * Base for started services; onBind returns null, so no client ever receives a binder interface.
 */
package ac.mm.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that is only started, never bound.
 */
public abstract class LocalService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
