/*
 * Downloads one tile, identified by a GridStyle.TileKey, as a binary HTTP response. The URL comes
 * from the TileSource's server for the key's x, y and zoom, so setCacheSource must be called
 * before the request runs. parseResult passes the stream to processTile, which stores the bytes in
 * the source's memory cache, notifies the source and may also write the disk cache. parseResult
 * then closes the stream and reports true when a cache index was obtained.
 */
package com.sydedex.mapapi.map;

import com.sydedex.mapapi.core.HttpRequestTask;
import com.sydedex.mapapi.core.SydeDexException;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;

class TileDownloadTask
		extends
		HttpRequestTask<GridStyle.TileKey, Boolean> {

	private TileSource cacheSource = null;

	public void setCacheSource(TileSource cacheSource) {
		this.cacheSource = cacheSource;
	}

	public TileDownloadTask(GridStyle.TileKey bound, Proxy proxy, String pkName,
			String pkKey, String version) {
		super(bound, proxy, pkName, pkKey, version);
	}

	@Override
	protected Boolean getDefaultResult() {
		return false;
	}

	@Override
	protected Boolean parseResult(InputStream inputStream)
			throws SydeDexException {

		if (this.requestParam == null) {
			return null;
		}

		int idx = processTile(inputStream,
				this.requestParam);
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				// A failure while closing the stream becomes a SydeDexException, even though the
				// tile was already cached.
				throw new SydeDexException("IO 操作异常 - IOException");
			}
		}
		if (idx < 0)
			return false;
		else
			return true;
	}

	@Override
	protected String[] getRequestHeaders() {
		return null;
	}

	@Override
	protected String getRequestUrl() {

		return cacheSource.serverUrl.getUrl(
				this.requestParam.x, this.requestParam.y,
				this.requestParam.zoom);
	}

	/**
	 * Returns the memory-cache index or -1. The tile is cached under "x-y-zoom", the source is
	 * notified, then it is saved to disk only when saveToDiskCache is set.
	 */
	public int processTile(InputStream is,
			GridStyle.TileKey tile) {

		if (null == tile || null == is) {
			return -1;
		}
		StringBuilder builder = new StringBuilder();
		builder.append(tile.x);
		builder.append("-");
		builder.append(tile.y);
		builder.append("-");
		builder.append(tile.zoom);
		// Without a source or a memory cache, nothing is read from the stream.
		if (cacheSource == null || cacheSource.memoryCache == null) {
			return -1;
		}
		byte[] data = readBytes(is);
		if (data != null && data.length > 0) {
			tile.index = cacheSource.memoryCache.addTile(data,
					null, builder.toString());

			// A negative index from addTile stops here: the source is not notified and nothing
			// reaches disk.
			if (tile.index < 0)
				return -1;

			if (cacheSource != null) {
				cacheSource.onTileLoaded(tile);
			}

			if (cacheSource.saveToDiskCache && cacheSource != null
					&& cacheSource.diskCache != null) {
				cacheSource.diskCache.saveTile(data,
						tile.x, tile.y, tile.zoom);
			}
			return tile.index;
		}
		return -1;
	}

	@Override
	protected boolean isBinaryResponse() {
		return true;
	}
}
