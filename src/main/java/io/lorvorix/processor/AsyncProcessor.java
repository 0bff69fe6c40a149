/*
 * Collects tasks in a shared queue and has one background thread named lorvorix hand them to a
 * Processor every three seconds. enqueue only adds to the queue, and the scheduled Processor does
 * the sending. flush sends everything at once on the caller's thread and ignores retry waits.
 * shutdown flushes before stopping the scheduler, so queued tasks go out first.
 */
package io.lorvorix.processor;

import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class AsyncProcessor {

    private static final Integer DEFAULT_INTERVAL = 3;

    private long interval;
    private Processor processor;
    private Queue<Task> queue = new LinkedBlockingQueue<Task>();
    private ScheduledExecutorService executorService;

    public AsyncProcessor() {
        // 3 seconds becomes 3000 ms, used both as the first delay and as the period between runs.
        interval = TimeUnit.SECONDS.toMillis(DEFAULT_INTERVAL);
        processor = new Processor(queue);
        executorService = Executors.newSingleThreadScheduledExecutor(new TaskThreadFactory());
        executorService.scheduleAtFixedRate(processor, interval, interval, TimeUnit.MILLISECONDS);
    }

    public void enqueue(Task task) {
        // A call made with a config that is switched off is dropped here and never sent.
        if (task.config.enabled()) {
            queue.add(task);
        }
    }

    public void flush() {
        processor.runAllTasks(true);
    }

    public void shutdown() {
        flush();
        executorService.shutdown();
    }

    /**
     * Gives the worker thread a fixed name so it can be told apart from other threads.
     */
    private static final class TaskThreadFactory implements ThreadFactory {

        static final String THREAD_NAME = "lorvorix";

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setName(THREAD_NAME);

            return thread;
        }
    }
}
