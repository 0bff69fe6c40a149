/*
 * Shared plumbing for the resource classes. It maps a class to its REST path, builds the URL and
 * identity headers from a Config, and hands the request to a static, replaceable Request.
 * Subclasses call request with a path from resourcePath; request stamps the parameters, converts
 * them with transformPayload in root mode, serialises them with GSON and runs them.
 */
package io.lorvorix.model;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.lorvorix.Config;
import io.lorvorix.exception.ApiException;
import io.lorvorix.request.Request;
import io.lorvorix.request.RequestOptions;
import io.lorvorix.request.Response;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ApiResource {

    /**
     * Shared by all subclasses, so setRequester swaps it for every later request.
     */
    private static Request requester = new Request();

    public static void setRequester(Request requester) {
        ApiResource.requester = requester;
    }

    public static final Gson GSON = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssX")
        .create();

    protected static String resourcePath(Class<?> klass, Config config) {
        // For Event with apiVersion "v1" this gives "/api/v1/events".
        return String.format("/api/%s/%s", config.apiVersion(), ApiResource.resourceName(klass));
    }

    protected static String resourcePath(String id, Class<?> klass, Config config) {
        // For Group, id "g1" and version "v1" this gives "/api/v1/groups/g1".
        return String.format("/api/%s/%s/%s", config.apiVersion(), ApiResource.resourceName(klass), id);
    }

    protected static Response request(RequestOptions.RequestMethod method, String path, Map<String, Object> params, Class<?> klass,
        Config config) throws ApiException {
        // Adds the current instant as an ISO-8601 string to the caller's own map, so that map
        // still holds sent_at after the call.
        params.put("sent_at", Instant.now().toString());
        RequestOptions options = new RequestOptions(config);
        options.method = method;
        options.url = buildUrl(path, config);
        options.body = GSON.toJson(transformPayload(params, config, true));
        options.headers = getHeaders(config);

        return requester.execute(options);
    }

    private static String resourceName(Class<?> klass) {
        // The simple class name is lowercased, so Watcher becomes "watchers" by the appended s
        // below, while identity needs its irregular plural.
        String resourceName = klass.getSimpleName().toLowerCase().replace("$", " ");

        switch (resourceName) {
            case "identity":
                return "identities";

            default:
                return String.format("%ss", resourceName);
        }
    }

    private static String buildUrl(String path, Config config) {
        // Unboxes the Boolean, so a null httpSecure throws; a null apiHost shows up as "null" in
        // the URL.
        if (config.httpSecure()) {
            return String.format("https://%s%s", config.apiHost(), path);
        } else {
            return String.format("http://%s%s", config.apiHost(), path);
        }
    }

    private static Map<String, String> getHeaders(Config config) {
        Map<String, String> headers = new HashMap<String, String>();

        headers.put("Accept-Charset", "UTF-8");
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("X-Account-Token", config.accountToken());
        headers.put("X-Space-Name", config.spaceName());
        headers.put("X-Environment-Name", config.environmentName());

        return headers;
    }

    public static Map<String, Object> transformPayload(Map<String, Object> payload, Config config) {
        return transformPayload(payload, config,false);
    }
    
    // Root keys are converted to snake_case; nested values whose key is an obfuscated field are hidden.
    public static Map<String, Object> transformPayload(Map<String, Object> payload, Config config, Boolean root) {
        // Builds a new map, so the caller's payload keeps its original keys and values.
        Map<String, Object> copy = new HashMap<String, Object>();

        for (Map.Entry<String, Object> entry : payload.entrySet()) {
            // Only HashMap values are recursed into, and their keys are snake-cased at every
            // depth; the two-argument overload runs them in non-root mode, e.g.
            // {"userInfo":{"password":"x","firstName":"A"}} becomes
            // {"user_info":{"password":"[HIDDEN]","firstName":"A"}}.
            if (entry.getValue() instanceof HashMap) {
                copy.put(
                    ApiResource.toUnderscore(entry.getKey()),
                    transformPayload((Map<String, Object>) entry.getValue(), config)
                );
            } else {
                // Plain values at the root keep their value even when the key is in the masking
                // list.
                if (root) {
                    copy.put(ApiResource.toUnderscore(entry.getKey()), entry.getValue());
                } else {
                    // Matching is exact and case-sensitive, so "Password" is not masked.
                    Object value = Arrays.stream(config.obfuscatedFields())
                        .anyMatch(
                            entry.getKey()::equals
                        )
                        ? "[HIDDEN]"
                        : entry.getValue();

                    copy.put(entry.getKey(), value);
                }
            }
        }

        return copy;
    }

    public static String toUnderscore(String name) {
        // The ENGLISH locale makes the lowercasing independent of the platform's default locale.
        return separateCamelCase(name, "_").toLowerCase(Locale.ENGLISH);
    }

    private static String separateCamelCase(String name, String separator) {
        StringBuilder translation = new StringBuilder();

        for (int i = 0, length = name.length(); i < length; i++) {
            char character = name.charAt(i);

            // Puts the separator before each uppercase letter except at the start, e.g. "userId"
            // gives "user_Id" and "URL" gives "U_R_L", which toUnderscore then lowercases.
            if (Character.isUpperCase(character) && translation.length() != 0) {
                translation.append(separator);
            }

            translation.append(character);
        }

        return translation.toString();
    }

}
