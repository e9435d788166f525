/*
 * Tracks a group of observable tasks so that a subclass hears once when the first of them starts
 * and once when none is left running. Each TaskObservable stores its new state before it notifies,
 * and on joining an observer adds itself to that observer's task list. On each completion or
 * interruption, update scans that list to decide whether the last running task has ended.
 */
package com.pelsavex.task;

import com.pelsavex.Logger;

import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public abstract class TasksObserver implements Observer {

	
	public static  enum TaskState {
		IDLED, STARTED, COMPLETED, INTERRUPTED
	}
	Logger logger = Logger.getLogger(TasksObserver.class);

	
	/**
	 * 
	 * When a new observable is attached to this observer , it will add itself into this queue, so we could make sure all tasks are completed for this observer. 
	 */
	private Vector<TaskObservable> mTasks = new Vector<TaskObservable>();				
	
	
	abstract protected void onFirstTaskStarted();
	
	
	private TaskState myState  = TaskState.IDLED;
	
	abstract protected void onLastTaskCompleted();
	
	@Override
	public void update(Observable observable, Object data) {
		
		if (!(data instanceof TaskState))
			return;

		TaskState taskState = (TaskState) data;	
		
		switch(taskState){
		// onFirstTaskStarted runs only when this observer is not already in STARTED, so three
		// tasks starting in a row give one call. Once a completion sets myState to COMPLETED, the
		// next start counts as first again.
		case STARTED:
		{
		    		//firstTask couldn't be determined.
		    		if (myState != TaskState.STARTED){
		    			onFirstTaskStarted();
		    			myState  = TaskState.STARTED;
		    		}
		}
		break;
		case INTERRUPTED:
		case COMPLETED:
		{
		    // The reporting task has already set its own state to COMPLETED or INTERRUPTED before
		    // notifying, so only other tasks can cause the early return. With an empty list,
		    // onLastTaskCompleted runs straight away.
		    Iterator<TaskObservable> iterator = mTasks.iterator();
		    while (iterator.hasNext()){
		    	if (iterator.next().getTaskState() == TaskState.STARTED)
		    		return;//array still include STARTED task , return.
		    }
		    onLastTaskCompleted();
		    myState = TaskState.COMPLETED;
		}
		break;
		}
	}

	
	
	
	 /**
     * Observable mTasks ,  which allow his observers to interact(addObserver/deleteObserver) with the underlying tasks.
     *
     */
	public static class TaskObservable extends Observable {

		
		private TaskState mState = TaskState.IDLED;
		private TaskMonitor myMonitor = null;
		
		
		public  static  interface TaskMonitor{
			void onTaskStarted();
			
			void onTaskCompleted();
			
			void onTaskInterrupted();
		} 
		
		@Override
		public void addObserver(Observer observer) {
			super.addObserver(observer);
			if (observer instanceof TasksObserver){
				TasksObserver parentObserver = (TasksObserver)observer;
				if (parentObserver.mTasks.contains(this) == false)
					parentObserver.mTasks.add(this);
			}
		}
	
		
		@Override
		public synchronized	void deleteObserver(Observer observer) {
			super.deleteObserver(observer);
			if (observer instanceof TasksObserver){
				TasksObserver parentObserver = (TasksObserver)observer;
					parentObserver.mTasks.remove(this);
			}
		}


		protected void notifyTaskStarted(){
			notifyObservers(TaskState.STARTED);
			
			if (myMonitor != null)
				myMonitor.onTaskStarted();
		}
		
		protected void notifyTaskCompleted(){
			notifyObservers(TaskState.COMPLETED);
			if (myMonitor != null)
				myMonitor.onTaskCompleted();
		}
		
		protected void notifyTaskInterrupted(){
			notifyObservers(TaskState.INTERRUPTED);
			if (myMonitor != null)
				myMonitor.onTaskInterrupted();
		}


		@Override
		public void notifyObservers(Object data) {
			if (!(data instanceof TaskState))
				return ;
			// Observable delivers nothing unless its changed flag is set. mState is stored before
			// delivery so observers reading getTaskState during the scan see the new value.
			setChanged();
			mState = (TaskState)data;
			super.notifyObservers(mState);
		}


		public TaskState getTaskState() {
			return mState;
		}


		protected void setTaskMonitor(TaskMonitor monitor) {
			myMonitor = monitor;
		}
}

	
}
