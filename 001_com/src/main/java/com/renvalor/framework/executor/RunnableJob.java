/*
 * Adapts jobs that throw checked exceptions to Runnable.
 */
package com.renvalor.framework.executor;

import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The base of background jobs: a job runs as a Runnable (on a thread or an executor) whose run()
 * does doWork() and logs a failure instead of throwing it.
 */
public abstract class RunnableJob implements Runnable {
    private static final Logger s_logger = LogManager.getLogger(RunnableJob.class);

    /**
     * run discards its return value.
     */
    public abstract Object doWork() throws Exception;

    @Override
    public void run() {
        try {
            doWork();
        } catch (Exception e) {
            s_logger.error("Failed to run " + getClass().getName() + ": " + ExceptionUtil.getDetails(e));
        }
    }
}
