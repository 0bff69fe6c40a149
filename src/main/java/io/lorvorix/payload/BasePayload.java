/*
 * Adds an ISO-8601 timestamp and a random message id to the given map, changing the map in place
 * and returning it.
 */
package io.lorvorix.payload;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

public class BasePayload {

    public static Map<String, Object> inject(Map<String, Object> payload) {
        payload.put("timestamp", Instant.now().toString());
        payload.put("messageId", UUID.randomUUID());

        return payload;
    }

}
