package com.pelsavex.task;

import android.os.AsyncTask;
import android.os.Handler;

import com.pelsavex.Logger;

/**
 * Bufers the action executions in a period of time, and executes one action in the tailing tolerated time , rather than picking up each item change.
 * Like Sync to server - rather than sync on every change for a file(e,g. person info ), we sync only once within 5 seconds should we have changed the person info in the period.
 */
public abstract class TaskScheduler<DataSet, Result> {

	public TaskScheduler(DataSet dataset){
		this.dataset = dataset;
	}
	
	public DataSet dataset;

	

	Logger logger = Logger.getLogger(TaskScheduler.class);

	/**
	 * In the tolerated time, the data might be changed as continuously incoming.
	 * eg. 5 seconds
	 * 
	 * @return ms
	 */
	protected long getBufferToleranceMillis() {
		return 5000;
	}

	private boolean bChanged = false;

	public void notifyDataSetChanged() {
		bChanged = true;

		mHandler.removeCallbacks(mDelayRunnable);
		// Each call before a commit halves the wait: 5000, 2500, 1250, 625 ms, then a floor of 500
		// ms, so a steady stream of changes still commits within about 10 s.
		long delay = getBufferToleranceMillis() / mFactor;
		if ( delay > 500) {
			mHandler.postDelayed(mDelayRunnable, getBufferToleranceMillis() / mFactor);
			mFactor *=2;
		} else {
			mHandler.postDelayed(mDelayRunnable, 500);// at least 500ms
		}

	}

	/**
	 * When you call this method, it will bypass the tolerated time , and action immediately.
	 */
	public Result commit(){
		// Takes the pending change with it, as commitAsync does: the timer is cancelled and the
		// data set reset, so nothing is committed a second time.
		synchronized (this) {
			DataSet committed = dataset;
			clearPendingChange();
			return commit(committed);
		}
	}
	
	public void commitAsync(){
		// Only runs when a change is pending, so a timer firing after an explicit commit does
		// nothing.
		synchronized (this) {
			if (bChanged) {

				// The task captures the current dataset before it is reset below, so the
				// background commit works on the data gathered so far.
				mBufferedTask = this.new BufferedActionTask(dataset);
				mBufferedTask.execute();
				
				clearPendingChange();
			}
		}
	}

	/** Once the data set is handed to a commit: no timer, a fresh data set, no pending change. */
	private void clearPendingChange() {
		mHandler.removeCallbacks(mDelayRunnable);
		dataset = onResetDataset(dataset);
		bChanged = false;
		// Back to the full tolerance for the next burst of changes.
		mFactor = 1;
	}
	
	private BufferedActionTask mBufferedTask = null;
	

	public void fallback(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Hands back the dataset of the last background commit, not the one being
				// collected now. Before any background commit there is nothing to hand back.
				if (mBufferedTask != null)
					onFallback(mBufferedTask.myDataSet);
			}
		});
	}
	
	protected void onPreCommit(){
		
	}
	
	protected void onPostCommit(Result rst){
		
	}
	
	private Result commit(DataSet dataset) {
		// Shares this lock with commitAsync, so a commit never overlaps a dataset swap.
		synchronized (this) {
			return doCommitDataSetChange(dataset);
		}
	}
	
	protected abstract DataSet onResetDataset(DataSet middleData);
	protected abstract Result doCommitDataSetChange(DataSet dataSet);
	protected abstract void onFallback(DataSet unsuccessfulData);

	/**
	 * Created on the constructing thread's looper; delayed commits and fallback run on that
	 * thread.
	 */
	private Handler mHandler = new Handler();

	private int mFactor = 1;
	private Runnable mDelayRunnable = new Runnable() {
		@Override
		public void run() {
			commitAsync();
		}
	};

	private class BufferedActionTask extends AsyncTask<Object, Long, Result> {

		protected DataSet myDataSet = null;
		
		public BufferedActionTask(DataSet dataset){
			myDataSet = dataset;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			onPreCommit();
			
		}
		@Override
		protected Result doInBackground(Object... params) {
			return commit(myDataSet);
		}

		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);

			onPostCommit(result);
		}

	}
}
