package com.valdaria.weme.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the SDK's blocking work on a shared pool of threads. */
public class ThreadPoolManager {
	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	private ThreadPoolManager() {
	}

	public static void run(Runnable task) {
		POOL.execute(task);
	}
}
