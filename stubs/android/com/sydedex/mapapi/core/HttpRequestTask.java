// Stand-in for the map SDK's request base: GETs getRequestUrl() (through the proxy if any) and hands the body to parseResult.
package com.sydedex.mapapi.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public abstract class HttpRequestTask<T, V> {
	protected T requestParam;
	protected Proxy proxy;

	public HttpRequestTask(T requestParam, Proxy proxy, String pkName, String pkKey, String version) {
		this.requestParam = requestParam;
		this.proxy = proxy;
	}

	protected abstract V getDefaultResult();

	protected abstract V parseResult(InputStream in) throws SydeDexException;

	/** Name/value pairs, or null. */
	protected abstract String[] getRequestHeaders();

	protected abstract String getRequestUrl();

	protected abstract boolean isBinaryResponse();

	/** The parsed result, or getDefaultResult() when the server can't be reached or answers an error. */
	public V execute() throws SydeDexException {
		try {
			URL url = new URL(getRequestUrl());
			HttpURLConnection c = (HttpURLConnection) (proxy != null && !CoreSettings.ignoreProxy ? url.openConnection(proxy) : url.openConnection());
			String[] h = getRequestHeaders();
			for (int i = 0; h != null && i + 1 < h.length; i += 2)
				c.setRequestProperty(h[i], h[i + 1]);
			if (!isBinaryResponse())
				c.setRequestProperty("Accept-Charset", "UTF-8");
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				return getDefaultResult();
			return parseResult(c.getInputStream());
		} catch (IOException e) {
			return getDefaultResult();
		}
	}

	/** The whole stream, or null if it can't be read. */
	protected byte[] readBytes(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
