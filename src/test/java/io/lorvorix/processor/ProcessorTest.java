/*
 * Checks the retry schedule of Task and how Processor handles a task whose call fails. The failure
 * comes from a config pointing at a port with nothing listening. Processor works through the Queue
 * it is given, leaving a failed task at its head until the retry limit.
 */
package io.lorvorix.processor;

import io.lorvorix.Config;
import io.lorvorix.LorvoRixTest;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import static org.junit.jupiter.api.Assertions.*;

class ProcessorTest {

    /**
     * Rounds to whole seconds, so the few milliseconds between retry() and this check don't
     * matter.
     */
    static long secondsUntil(Calendar at) {
        return Math.round((at.getTimeInMillis() - System.currentTimeMillis()) / 1000.0);
    }

    @Test
    void taskBacksOffFiveTenThirtySecondsForFourAttempts() {
        Task task = new Task("event", new HashMap<String, Object>(), null);
        assertTrue(task.canRun());

        task.retry();
        // Each retry() sets retryAt from the current time: 5 s, then 10 s, then 30 s. canRun stays
        // false until retryAt has passed.
        assertEquals(5, secondsUntil(task.retryAt));
        assertFalse(task.canRun());
        task.retry();
        assertEquals(10, secondsUntil(task.retryAt));
        task.retry();
        assertEquals(30, secondsUntil(task.retryAt));
        assertTrue(task.canRetry());
        task.retry();
        // After the fourth retry canRetry turns false.
        assertFalse(task.canRetry());

        task.retryAt.add(Calendar.SECOND, -120);
        assertTrue(task.canRun());
    }

    @Test
    void failedCallWaitsForItsBackOffAndIsDroppedAfterTheFourthAttempt() throws IOException {
        Config closed = LorvoRixTest.closedPortConfig();
        Queue<Task> queue = new LinkedList<Task>();
        Task task = new Task("event", new HashMap<String, Object>(), closed);
        queue.add(task);
        Processor processor = new Processor(queue);

        processor.run();
        assertEquals(1, task.retryCount);
        processor.run();
        // run() skips the task while its back-off time is still ahead.
        assertEquals(1, task.retryCount, "tried again before its back-off");
        assertSame(task, queue.peek());

        // runAllTasks(true) tries the task despite its back-off. Three such runs after the first
        // run bring retryCount to 4, and the task then leaves the queue.
        processor.runAllTasks(true);
        processor.runAllTasks(true);
        assertSame(task, queue.peek());
        processor.runAllTasks(true);
        assertEquals(4, task.retryCount);
        assertTrue(queue.isEmpty());
    }
}
