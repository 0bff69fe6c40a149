/*
 * Carries everything Request.execute needs for one call: method, URL, body, headers, charset,
 * timeouts and the config that may supply a proxy.
 */
package io.lorvorix.request;

import io.lorvorix.Config;

import java.util.Map;

public class RequestOptions {

    public enum RequestMethod {
        POST,
        PATCH,
        DELETE;
    }

    public static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * Sixty seconds in milliseconds, used for both the connect and the read timeout.
     */
    public static final Integer DEFAULT_TIMEOUT = 60 * 1000;

    public RequestMethod method;
    public String url;
    public String body;
    public Map<String, String> headers;
    public String charset = DEFAULT_CHARSET;
    public int connectionTimeout = DEFAULT_TIMEOUT;
    public int readTimeout = DEFAULT_TIMEOUT;
    public Config config;

    public RequestOptions(Config config) {
        this.config = config;
    }
}
