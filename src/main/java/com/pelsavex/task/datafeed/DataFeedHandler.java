package com.pelsavex.task.datafeed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.pelsavex.Logger;
import com.pelsavex.task.DataLoader;
import com.pelsavex.task.TasksObserver;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Wraps the JSON/XML DataFeed.
 * Incapsulate the detail operations in DataFeed AsyncTask .
 * Use {@link JsonDataFeedHandler} or {@link XMLDataFeedHandler} isntead.
 * 
 * See@JsonDataFeedHandler for a simple implement.
 * 
 * @param <Entity>
 */
public abstract class DataFeedHandler<Entity> extends TasksObserver.TaskObservable implements DataLoader.ICacheable , DataLoader.IConnectable{

	private Entity mObj = null;					//holds the result 








	private Logger logger = Logger.getLogger(DataFeedHandler.class);

	private DeserializeDataFeedTask deserializeDataFeedTask = null;

	public Entity getEntity(){
		return mObj;
	}
	
	


	private String mLastDataFeedUrl = null;

	
	/**
	 * 
	 * Downloads and parse the data async, notify observers and invoke the callback {@link DataFeedListener#onEntityReady(Object)}
	 * 
	 * You MUST call {@link #setDataFeedListener(DataFeedListener)} to bind the {@link DataFeedListener#onEntityReady(Object)} for work properly.
	 * 
	 * @param context
	 * @throws IllegalStateException throw if old task is NOT finished.
	 */
	public void prepareAsync(Context context) throws IllegalStateException{
		
		String strUrl = getDataFeedUrl();
		// Same URL (both null counts as same) and a held result: answer from memory without
		// loading again.
		if ((strUrl == null ? mLastDataFeedUrl == null : strUrl.equals(mLastDataFeedUrl)) && mObj != null) {

			if (mDataFeedListener != null){
				try {
					mDataFeedListener.onEntityReady(mObj);
				} catch (Exception e) {
					mDataFeedListener.onRetrieveDataFailed(e); 
				}
			}
		}else{
			if (deserializeDataFeedTask == null||
					deserializeDataFeedTask.getStatus() == AsyncTask.Status.FINISHED){
			
				// Clears the old result first, so getEntity returns null while loading.
				mObj = null;//reset, to save memory 
				final DeserializeDataFeedTask task = deserializeDataFeedTask = this.new DeserializeDataFeedTask();
				deserializeDataFeedTask.execute(strUrl, context);
				// timeout: fail the query if it is still running after getQueryTimeoutInSeconds()
				try {
					
					Handler handler = new Handler();
					// After getQueryTimeoutInSeconds (15 s means 15000 ms) this load, if it is still
					// the current one and running, is cancelled and reported as failed; a queued,
					// finished or later load is left alone.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if (task == deserializeDataFeedTask && task.getStatus() == AsyncTask.Status.RUNNING){
								// Cancelling makes the task call notifyTaskInterrupted rather than
								// deliver a result.
								DataFeedHandler.this.reset();
								if (mDataFeedListener != null){
									mDataFeedListener.onRetrieveDataFailed(new Exception("Query too long"));
								}
							}
							
						}
					},getQueryTimeoutInSeconds()* 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				// Only one async load at a time; a pending or running task blocks a new one.
				throw new IllegalStateException("Last download is not finished");
			}
		}
	}
	/**
	 * @return the time after which an async query is abandoned, in seconds
	 */
	protected int getQueryTimeoutInSeconds() {
		return 15;
	}



	/**
	 * Downloads and parse the data sync, , Observers are not notified.
	 * Can't be executed in main thread.
	 * 
	 * If DataFeed Not changed, return the previous result.

	 * @param context 
	 * 
	 * 
	 */
	public Entity prepare(Context context) throws Exception {

		String strUrl = getDataFeedUrl();
		if ((strUrl == null ? mLastDataFeedUrl == null : strUrl.equals(mLastDataFeedUrl)) && mObj != null) {
			//skip
		}else{
			//still or changed

			DataLoader loader = mDataLoader;
			// A loader set through setDataLoader wins; otherwise one is built per load, offline or
			// online.
			if (loader == null){
				if (shouldEnableOfflineMode()){
					loader = new DataLoader.OfflineLoader(this,this,context);
				}else{
					loader = new DataLoader.OnlineLoader(this,context);
				}
			}

			mObj = doDeserializeObject(getTargetClass(), loader.doLoadData(strUrl));

			// Recorded only after a successful parse, so a failed load is retried on the next
			// call.
			mLastDataFeedUrl = strUrl;
		}
		return mObj;

	}

	abstract protected Entity doDeserializeObject(Class target ,  InputStream inStream)throws Exception;

	public DataFeedHandler<Entity> reset(){
		
		// Cancels an unfinished load and drops the cached result, forcing the next prepare to load
		// again.
		if (deserializeDataFeedTask != null && deserializeDataFeedTask.getStatus() != AsyncTask.Status.FINISHED)
			deserializeDataFeedTask.cancel(true);
		deserializeDataFeedTask = null;
		mObj = null;
		mLastDataFeedUrl = null;
		return this;
	}

	
	
	

	private DataLoader mDataLoader = null;
	
	public DataFeedHandler<Entity> setDataLoader(DataLoader dataLoader){
		mDataLoader = dataLoader;
		return this;
	}

	
	protected boolean shouldEnableOfflineMode(){
		return false;
	}
	
	protected abstract Class getTargetClass();

	protected abstract String getDataFeedUrl();

	@Deprecated
	public int onGetConnectionTimeout() {
		return 10 ;
	}


	@Deprecated
	public int onGetSocketTimeout() {
		return 20;
	}
	
	/**
	 * Defines how to create the HttpURLConnection;
	 * 
	 * You can set any header parameters which don't effect the request parameters.
	 */
	@Override
	@Deprecated
	public HttpURLConnection onMakeHttpConnection(HttpURLConnection connection) throws ProtocolException {
		return connection;
	}
	
	@Override
	public HttpUriRequest onPrepareHttpUriRequest(String strUrl) throws IllegalArgumentException {
		return new HttpGet(strUrl);
	}
	
	
	
	
	@Override
	public int getConnectionTimeoutInSeconds() {
		return 10 ;	
	}
	@Override
	public int getSocketTimeoutInSeconds() {
		return 20;
	}
	@Override
	public boolean shouldReadCachedDataFeed(File file) {
		return true;
	}
	@Override
	public String getCacheFileName(String dataFeedUrl) {
		String cacheFileName;
		try {
			URL url = new URL(dataFeedUrl);
			// Uses the path and query only; every character outside the class becomes a dot and
			// one leading dot is stripped, so "/a/b.json" gives "a.b.json". Note A-z also admits
			// the ASCII characters between Z and a.
			cacheFileName = url.getFile().replaceAll("[^a-zA-z0-9]", ".").replaceAll("^\\.", "");
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A malformed URL is flattened whole with the same rules.
			cacheFileName = dataFeedUrl.replaceAll("[^a-zA-z0-9]", ".").replaceAll("^\\.", "");
		}
		return cacheFileName;
	}
	private DataFeedListener<Entity> mDataFeedListener = null;
	public DataFeedHandler<Entity> setDataFeedListener(DataFeedListener<Entity> l){
		mDataFeedListener = l;
		return this;
	}
	
	
	
	private class DeserializeDataFeedTask extends AsyncTask<Object, Entity, Boolean>{


		private Exception mLastException = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			notifyTaskStarted();


		}
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean rst  = false;
			try {

				String strUrl = (String)params[0];
				Context context = (Context)params[1];

				DataLoader loader = mDataLoader;
				if (loader == null){
					if (shouldEnableOfflineMode()){
						loader = new DataLoader.OfflineLoader(DataFeedHandler.this,DataFeedHandler.this,context);
					}else{
						loader = new DataLoader.OnlineLoader(DataFeedHandler.this,context);
					}
				}

				// Written on the worker thread and read later in onPostExecute on the main thread.
				mObj = doDeserializeObject(getTargetClass(), loader.doLoadData(strUrl));

				mLastDataFeedUrl = strUrl;

				rst = true;
			} catch (Exception e) {
				e.printStackTrace();		
				mLastException = e;
			}

			return rst;
		}

		@Override
		protected void onPostExecute(Boolean rst) {
			super.onPostExecute(rst);


			if (rst){
				//ok

				if (mDataFeedListener != null){

					try {
						mDataFeedListener.onEntityReady(mObj);
					} catch (Exception e) {
						mDataFeedListener.onRetrieveDataFailed(e); 
					}
				}
			}else{


				if (mDataFeedListener != null){
					mDataFeedListener.onRetrieveDataFailed(mLastException); 
				}
			}
			// Observers hear of completion only after the listener has seen the result or failure.
			notifyTaskCompleted();
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();

			// Called instead of onPostExecute when cancelled, so the listener gets no result here.
			notifyTaskInterrupted();
		}
	}
	public static interface DataFeedListener<Entity>{
		void onEntityReady(Entity entity) throws Exception; 
		void onRetrieveDataFailed(Exception e);
	}



	public DataFeedHandler<Entity> setMonitor(TasksObserver.TaskObservable.TaskMonitor monitor) {
		setTaskMonitor(monitor);
		return this;
	}







}
