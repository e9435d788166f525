package com.pelsavex.task;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Loads the raw data of a feed URL, online or from a cached file.
 */
public abstract class DataLoader {

	/**
	 * Names the cache file of a feed and tells whether a cached copy may be read.
	 */
	public interface ICacheable {
		boolean shouldReadCachedDataFeed(File file);

		String getCacheFileName(String dataFeedUrl);
	}

	/**
	 * Builds the HTTP request of a feed and gives its timeouts.
	 */
	public interface IConnectable {
		@Deprecated
		HttpURLConnection onMakeHttpConnection(HttpURLConnection connection) throws ProtocolException;

		HttpUriRequest onPrepareHttpUriRequest(String strUrl) throws IllegalArgumentException;

		int getConnectionTimeoutInSeconds();

		int getSocketTimeoutInSeconds();
	}

	public abstract InputStream doLoadData(String strUrl) throws Exception;

	/**
	 * Downloads the feed; anything but HTTP 200 fails.
	 */
	public static class OnlineLoader extends DataLoader {
		protected final IConnectable mConnectable;
		protected final Context mContext;

		public OnlineLoader(IConnectable connectable, Context context) {
			mConnectable = connectable;
			mContext = context;
		}

		@Override
		public InputStream doLoadData(String strUrl) throws Exception {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			HttpConnectionParams.setConnectionTimeout(params, mConnectable.getConnectionTimeoutInSeconds() * 1000);
			HttpConnectionParams.setSoTimeout(params, mConnectable.getSocketTimeoutInSeconds() * 1000);
			try {
				HttpResponse response = client.execute(mConnectable.onPrepareHttpUriRequest(strUrl));
				int status = response.getStatusLine().getStatusCode();
				if (status != HttpStatus.SC_OK)
					throw new IOException("HTTP " + status + " for " + strUrl);
				return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Reads the cached file of the feed when the cacheable allows it; otherwise downloads the feed
	 * into the cache dir first.
	 */
	public static class OfflineLoader extends OnlineLoader {
		private final ICacheable mCacheable;

		public OfflineLoader(ICacheable cacheable, IConnectable connectable, Context context) {
			super(connectable, context);
			mCacheable = cacheable;
		}

		@Override
		public InputStream doLoadData(String strUrl) throws Exception {
			File file = new File(mContext.getCacheDir(), mCacheable.getCacheFileName(strUrl));
			if (!file.exists() || !mCacheable.shouldReadCachedDataFeed(file)) {
				InputStream in = super.doLoadData(strUrl);
				OutputStream out = new FileOutputStream(file);
				in.transferTo(out);
				out.close();
			}
			return new FileInputStream(file);
		}
	}
}
