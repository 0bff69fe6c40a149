/*
 * Drains a queue of API tasks and sends each one by its model kind, handling timing and retries.
 * run is called by the scheduler and honours each task's retry time, while runAllTasks(true) sends
 * every queued task regardless. Tasks that are not yet due, or that failed with an ApiException
 * and may retry, are parked in a second queue. They are moved back once the pass ends, so a pass
 * stops when the shared queue is empty.
 */
package io.lorvorix.processor;

import io.lorvorix.exception.ApiException;
import io.lorvorix.model.Event;
import io.lorvorix.model.Group;
import io.lorvorix.model.Identity;
import io.lorvorix.model.Watcher;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Processor implements Runnable {

    private Queue<Task> queue;
    private Queue<Task> tmpQueue;

    Processor(Queue<Task> queue) {
        this.queue = queue;
        this.tmpQueue = new LinkedBlockingQueue<Task>();
    }

    @Override
    public void run() {
        runAllTasks(false);
    }

    public void runAllTasks(Boolean force) {
        Task task;

        // Parking tasks instead of re-adding them to queue keeps this loop from polling the same
        // task twice in one pass.
        while ((task = queue.poll()) != null) {
            if (!force && !task.canRun()) {
                tmpQueue.add(task);
            } else {
                runTask(task);
            }
        }

        reEnqueueFailedTask();
    }

    private void reEnqueueFailedTask() {
        Task task;

        while ((task = tmpQueue.poll()) != null) {
            queue.add(task);
        }
    }

    private void runTask(Task task) {
        try {
            // A model matching no case is consumed without being sent.
            switch (task.model) {
                case "event":
                    Event.create(task.payload, task.config);
                    break;

                case "watcher":
                    Watcher.create(task.payload, task.config);
                    break;

                case "identity":
                    // Identity and group calls need an id in the payload; without one, toString
                    // fails and the catch below drops the task.
                    Identity.update(task.payload.get("id").toString(), task.payload, task.config);
                    break;

                case "group":
                    Group.update(task.payload.get("id").toString(), task.payload, task.config);
                    break;
            }
        } catch (ApiException e) {
            // Example: a third ApiException raises retryCount to 3, and the task is parked again;
            // a fourth raises it to 4, and the task is dropped.
            task.retry();

            if (task.canRetry()) {
                tmpQueue.add(task);
            }
        } catch (RuntimeException e) {
            // Any other failure, such as an identity or group without an id, would fail the same
            // way again, so the task is dropped and the run goes on with the rest.
        }
    }
}
