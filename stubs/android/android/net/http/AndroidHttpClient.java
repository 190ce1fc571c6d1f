// Stand-in for the old platform's android.net.http.AndroidHttpClient (gone from current Android): an HttpClient sending the
// given User-Agent, handing each request on to Apache httpclient 4.5.
package android.net.http;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

	private AndroidHttpClient(String userAgent) {
		HttpProtocolParams.setUserAgent(getParams(), userAgent);
	}

	/**
	 * The context is ignored; the platform class uses it to cache SSL sessions.
	 */
	public static AndroidHttpClient newInstance(String userAgent, Context context) {
		return new AndroidHttpClient(userAgent);
	}
}
