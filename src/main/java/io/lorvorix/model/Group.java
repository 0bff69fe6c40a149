/*
 * Group resource whose update method sends a PATCH for one group id.
 */
package io.lorvorix.model;

import io.lorvorix.Config;
import io.lorvorix.LorvoRix;
import io.lorvorix.exception.ApiException;
import io.lorvorix.request.RequestOptions;
import io.lorvorix.request.Response;

import java.util.Map;

public class Group extends ApiResource {

    public String id;

    public static Response update(String id, Map<String, Object> params) throws ApiException {
        // Uses the global config, which is null until LorvoRix.configure has run.
        return update(id, params, LorvoRix.getConfiguration());
    }

    public static Response update(String id, Map<String, Object> params, Config config) throws ApiException {
        // For id "g1" and version "v1" the path is /api/v1/groups/g1, with the id inserted as
        // given and not encoded.
        return request(RequestOptions.RequestMethod.PATCH, resourcePath(id, Group.class, config), params, Group.class, config);
    }

}
