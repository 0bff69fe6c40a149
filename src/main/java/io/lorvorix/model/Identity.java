/*
 * Identity resource whose update method sends a PATCH for one identity by id.
 */
package io.lorvorix.model;

import io.lorvorix.Config;
import io.lorvorix.LorvoRix;
import io.lorvorix.exception.ApiException;
import io.lorvorix.request.RequestOptions;
import io.lorvorix.request.Response;

import java.util.Map;

public class Identity extends ApiResource {

    public String id;

    public static Response update(String id, Map<String, Object> params) throws ApiException {
        // Uses the global config, which is null until LorvoRix.configure has run.
        return update(id, params, LorvoRix.getConfiguration());
    }

    public static Response update(String id, Map<String, Object> params, Config config) throws ApiException {
        // The path uses the plural "identities", e.g. /api/v1/identities/u1 for id "u1" and
        // version "v1".
        return request(RequestOptions.RequestMethod.PATCH, resourcePath(id, Identity.class, config), params, Identity.class, config);
    }

}
