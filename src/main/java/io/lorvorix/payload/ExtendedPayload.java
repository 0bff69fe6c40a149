/*
 * Builds on BasePayload by adding the server host and library details. It then merges in whatever
 * map is returned by the static getStore of a web filter class, which is found by reflection at
 * run time.
 */
package io.lorvorix.payload;

import io.lorvorix.LorvoRix;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class ExtendedPayload {

    public static Map<String, Object> inject(Map<String, Object> payload) {
        payload = BasePayload.inject(payload);
        payload.put("server", getServer());
        payload.put("library", getLibrary());

        // If that class is absent or the call fails, the payload comes back without those entries;
        // merged keys overwrite any already set.
        try {
            Class<?> klass = Class.forName("io.lorvorix.web.LorvoRixFilter");
            Method method = klass.getMethod("getStore");
            payload.putAll((Map<String, Object>) method.invoke(null));
        } catch (Exception e) {
        }

        return payload;
    }

    private static Map<String, String> getLibrary() {
        Map<String, String> library = new HashMap<String, String>();
        library.put("name", "lorvorix");
        library.put("version", LorvoRix.VERSION);
        library.put("language", "java");

        return library;
    }

    private static Map<String, String> getServer() {
        Map<String, String> server = new HashMap<String, String>();

        try {
            // Falls back to localhost when the local host name cannot be resolved.
            server.put("host", InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            server.put("host", "localhost");
        }

        return server;
    }
}
