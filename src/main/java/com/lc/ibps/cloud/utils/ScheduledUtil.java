/*
 * Builds a scheduled thread pool and starts one fixed-rate task on it in a single call, returning
 * the executor so the caller can later shut it down. The thread factory and the task wrapper are
 * lambdas over the arguments, and the Function's return value is ignored.
 */
package com.lc.ibps.cloud.utils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时任务工具
 */
public class ScheduledUtil {

	private final static Logger LOGGER = LoggerFactory.getLogger(ScheduledUtil.class);

	/**
	 * 创建线程池并按固定频率执行，线程名为 name-序号，均为守护线程；某次执行出错只记日志，后续照常执行
	 */
	public static ScheduledThreadPoolExecutor createAndRunningScheduledThreadPoolExecutor(int corePoolSize, String name,
			long initialDelay, long period, TimeUnit unit, Function<Void, Void> execution) {
		// Shared by every thread the factory makes, so threads are named name-1, name-2 and so on.
		AtomicInteger count = new AtomicInteger();
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(corePoolSize, runnable -> {
			Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
			// Daemon threads do not keep the JVM alive once the application's other threads end.
			thread.setDaemon(true);
			return thread;
		});
		// Catching here matters because a task that throws would otherwise suppress every later
		// run of a fixed-rate schedule; an Error still escapes and stops the schedule.
		executor.scheduleAtFixedRate(() -> {
			try {
				// The Function takes Void, so null is the only possible argument.
				execution.apply(null);
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}, initialDelay, period, unit);
		return executor;
	}
}
