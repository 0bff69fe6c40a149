/*
 * Static entry point that turns tracking calls into tasks on a shared asynchronous processor.
 * configure must run first, because it stores the global Config and creates the AsyncProcessor
 * that the other methods use; calling any of them earlier throws a NullPointerException. Each
 * public call has overloads that fall back to the global Config. Each one builds or fills a
 * payload map and enqueues a Task labelled with the kind of resource.
 */
package io.lorvorix;

import io.lorvorix.payload.ExtendedPayload;
import io.lorvorix.processor.AsyncProcessor;
import io.lorvorix.processor.Task;

import java.util.HashMap;
import java.util.Map;

public class LorvoRix {

    public static final String VERSION = "1.0.0";

    private static Config configuration;
    private static AsyncProcessor asyncProcessor;

    public static void configure(Config config) {
        configuration = config;
        // Each call replaces the processor with a new one, and the previous instance can no longer
        // be reached through this class.
        asyncProcessor = new AsyncProcessor();
    }

    public static Config getConfiguration() {
        return configuration;
    }

    public static void flush() {
        asyncProcessor.flush();
    }

    public static void shutdown() {
        asyncProcessor.shutdown();
    }

    public static void track(String name) {
        track(name, new HashMap());
    }

    public static void track(String name, Map<String, Object> payload) {
        track(name, payload, getConfiguration());
    }

    public static void track(String name, Map<String, Object> payload, Config config) {
        // Writes into the caller's map, so a reused map keeps these keys; only track passes the
        // payload through ExtendedPayload.inject before queueing it.
        payload.put("type", "track");
        payload.put("name", name);
        asyncProcessor.enqueue(new Task("event", ExtendedPayload.inject(payload), config));
    }

    public static void identify(String userId) {
        identify(userId, new HashMap());
    }

    public static void identify(String userId, Map<String, Object> payload) {
        identify(userId, payload, getConfiguration());
    }

    public static void identify(String userId, Map<String, Object> payload, Config config) {
        payload.put("type", "identify");
        payload.put("userId", userId);
        asyncProcessor.enqueue(new Task("event", payload, config));
    }

    public static void watch(String idOrName) {
        watch(idOrName, new HashMap());
    }

    public static void watch(String idOrName, Map<String, Object> payload) {
        watch(idOrName, payload, getConfiguration());
    }
    
    public static void watch(String idOrName, Map<String, Object> payload, Config config) {
        payload.put("templateFlow", idOrName);
        asyncProcessor.enqueue(new Task("watcher", payload, config));
    }

    public static void setIdentity(String id, Map<String, Object> properties) {
        setIdentity(id, properties, getConfiguration());
    }

    public static void setIdentity(String id, Map<String, Object> properties, Config config) {
        // Wraps the properties in a fresh map instead of changing the caller's map, unlike track,
        // identify and watch.
        Map<String, Object> payload = new HashMap<>();
        payload.put("id", id);
        payload.put("properties", properties);
        asyncProcessor.enqueue(new Task("identity", payload, config));
    }

    public static void setGroup(String id, Map<String, Object> properties) {
        setGroup(id, properties, getConfiguration());
    }

    public static void setGroup(String id, Map<String, Object> properties, Config config) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("id", id);
        payload.put("properties", properties);
        asyncProcessor.enqueue(new Task("group", payload, config));
    }

}
