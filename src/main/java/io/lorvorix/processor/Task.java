/*
 * Holds one queued API call and its retry state, which Processor reads through canRun, retry and
 * canRetry.
 */
package io.lorvorix.processor;

import io.lorvorix.Config;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Task {

    private static final Integer MAX_RETRY = 4;
    private static final Map<Integer, Integer> RETRY_MAP = new HashMap<Integer, Integer>();

    static {
        RETRY_MAP.put(1, 5);
        RETRY_MAP.put(2, 10);
        RETRY_MAP.put(3, 30);
        RETRY_MAP.put(4, 60);
        RETRY_MAP.put(5, 120);
    }

    public String model;
    public Map<String, Object> payload;
    public Config config;
    public int retryCount;
    public Calendar retryAt;

    public Task(String model, Map<String, Object> payload, Config config) {
        this.model = model;
        this.payload = payload;
        this.config = config;
        this.retryCount = 0;
    }

    public void retry() {
        retryCount++;
        retryAt = Calendar.getInstance();
        // Example: a second failure makes retryCount 2, so the task becomes due 10 seconds from
        // now.
        retryAt.add(Calendar.SECOND, RETRY_MAP.get(retryCount));
    }

    public boolean canRun() {
        if (retryCount == 0) {
            return true;
        }

        // A new task runs at once, while a retried one runs only after its wait has passed.
        return Calendar.getInstance().after(retryAt);
    }

    public boolean canRetry() {
        return retryCount < MAX_RETRY;
    }
}
