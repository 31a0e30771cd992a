/*
 * Shares one fixed pool of 10 worker threads through a singleton created when the class loads;
 * execute queues a task on it.
 */
package com.drasarex.sdk.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
	private static ThreadPool _instance = new ThreadPool();

	public static ThreadPool Instance() {
		return _instance;
	}

	private ExecutorService cachedTHreadPooll = Executors.newFixedThreadPool(10);

	public ExecutorService getService() {
		return cachedTHreadPooll;
	}
	
	
	public void execute(Runnable task){
		cachedTHreadPooll.execute(task);
	}
}
