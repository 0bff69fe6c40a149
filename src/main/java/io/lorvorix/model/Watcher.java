/*
 * Watcher resource that creates watchers with POST and removes one by id with DELETE. Overloads
 * without a Config fall back to the global one set through LorvoRix.configure.
 */
package io.lorvorix.model;

import io.lorvorix.Config;
import io.lorvorix.LorvoRix;
import io.lorvorix.exception.ApiException;
import io.lorvorix.request.RequestOptions;
import io.lorvorix.request.Response;

import java.util.HashMap;
import java.util.Map;

public class Watcher extends ApiResource {

    public String id;

    public static Response create(Map<String, Object> params) throws ApiException {
        return create(params, LorvoRix.getConfiguration());
    }

    public static Response create(Map<String, Object> params, Config config) throws ApiException {
        return request(RequestOptions.RequestMethod.POST, resourcePath(Watcher.class, config), params, Watcher.class, config);
    }

    public static Response delete(String id) throws ApiException {
        // Passes a fresh mutable map because request adds sent_at to it; an immutable empty map
        // would throw there.
        return delete(id, new HashMap<String, Object>());
    }

    public static Response delete(String id, Map<String, Object> params) throws ApiException {
        return delete(id, params, LorvoRix.getConfiguration());
    }

    public static Response delete(String id, Map<String, Object> params, Config config) throws ApiException {
        // DELETE still carries a JSON body that holds at least sent_at.
        return request(RequestOptions.RequestMethod.DELETE, resourcePath(id, Watcher.class, config), params, Watcher.class, config);
    }

}
