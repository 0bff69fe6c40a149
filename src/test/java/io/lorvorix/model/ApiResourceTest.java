/*
 * Checks two helpers of ApiResource. toUnderscore turns camelCase into snake_case, and
 * transformPayload copies a payload, renaming keys and masking field names found in nested maps.
 */
package io.lorvorix.model;

import io.lorvorix.Config;

import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ApiResourceTest {

    @Test
    void toUnderscoreSplitsEveryUppercaseLetter() {
        // Each uppercase letter becomes an underscore plus its lowercase form, with no leading
        // underscore. "UserId" gives "user_id" and "userID" gives "user_i_d".
        assertEquals("user_id", ApiResource.toUnderscore("userId"));
        assertEquals("user_id", ApiResource.toUnderscore("UserId"));
        assertEquals("user_i_d", ApiResource.toUnderscore("userID"));
    }

    @Test
    void transformPayloadMasksOnlyNestedExactNames() {
        Config config = Config.builder("t", "s", "e").build();
        Map<String, Object> nested = new HashMap<String, Object>();
        nested.put("password", "p");
        nested.put("Password", "P");
        nested.put("firstName", "Ann");
        nested.put("innerMap", new HashMap<String, Object>());
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("password", "root");
        payload.put("userData", nested);
        payload.put("otherMap", Collections.singletonMap("password", "kept"));

        Map<String, Object> copy = ApiResource.transformPayload(payload, config, true);

        // A top-level "password" is kept as sent. The singletonMap under otherMap keeps its
        // "password" too, though its own key is renamed to other_map.
        assertEquals("root", copy.get("password"));
        assertEquals(Collections.singletonMap("password", "kept"), copy.get("other_map"));
        Map<?, ?> user = (Map<?, ?>) copy.get("user_data");
        assertEquals("[HIDDEN]", user.get("password"));
        // Masking matches the exact name, so "Password" stays. Inside userData, innerMap is
        // renamed while firstName is not.
        assertEquals("P", user.get("Password"));
        assertEquals("Ann", user.get("firstName"));
        assertTrue(user.containsKey("inner_map"));
    }
}
