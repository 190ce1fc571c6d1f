/*
 * Instance-level source of the current time; each call returns a fresh Date.
 */
package ac.mm.android.util.date;

import java.util.Date;

public class DateService {

	public Date now() {
		return new Date();
	}

}
