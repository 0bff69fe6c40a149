package io.lorvorix.request;

import java.util.List;
import java.util.Map;

/**
 * What the API answered: the status code, the body as text and the response headers.
 */
public class Response {

    public int status;
    public String body;
    public Map<String, List<String>> headers;

    public Response(int status, String body, Map<String, List<String>> headers) {
        this.status = status;
        this.body = body;
        this.headers = headers;
    }
}
