/*
 * Event resource whose create method POSTs parameters to the events path.
 */
package io.lorvorix.model;

import io.lorvorix.Config;
import io.lorvorix.LorvoRix;
import io.lorvorix.exception.ApiException;
import io.lorvorix.request.RequestOptions;
import io.lorvorix.request.Response;

import java.util.Map;

public class Event extends ApiResource {

    public String id;

    /**
     * Uses the global config, which is null until LorvoRix.configure has run.
     */
    public static Response create(Map<String, Object> params) throws ApiException {
        return create(params, LorvoRix.getConfiguration());
    }

    /**
     * With apiVersion "v1" the request goes to /api/v1/events, and the params map gains a sent_at
     * entry as a side effect.
     */
    public static Response create(Map<String, Object> params, Config config) throws ApiException {
        return request(RequestOptions.RequestMethod.POST, resourcePath(Event.class, config), params, Event.class, config);
    }

}
