/*
 * Runs tasks on one shared cached thread pool, which reuses idle threads and creates new ones with
 * no upper limit.
 */
package com.elnezo.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	/** 在后台线程执行 */
	public static void execute(Runnable runnable) {
		EXECUTOR.execute(runnable);
	}
}
