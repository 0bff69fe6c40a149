/*
 * Sends one HTTP request described by a RequestOptions and returns its status, body and headers as
 * a Response. execute chooses a sender by method. The sender opens and configures the connection
 * through createConnection and writes any body. execute then reads the body from the normal or the
 * error stream, depending on the status. Any I/O or URL failure comes out as an ApiException, and
 * the connection is closed in every case.
 */
package io.lorvorix.request;

import io.lorvorix.exception.ApiException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

public class Request {

    public Response execute(RequestOptions options) throws ApiException {
        HttpURLConnection connection = null;

        try {
            connection = executeMethod(options);

            int responseCode = connection.getResponseCode();

            String responseBody;
            // Non-2xx statuses do not throw here; their body is read from the error stream and
            // returned like any other.
            if (responseCode >= 200 && responseCode < 300) {
                responseBody = getResponseBody(connection.getInputStream(), options);
            } else {
                responseBody = getResponseBody(connection.getErrorStream(), options);
            }

            return new Response(responseCode, responseBody, connection.getHeaderFields());
        } catch (IOException e) {
            // Wrapping gives callers one checked type to catch; Processor schedules a retry when
            // it sees this exception.
            throw new ApiException("failed", e);
        } finally {
            // Runs on both success and failure, so each call releases its connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection executeMethod(RequestOptions options) throws IOException {
        switch (options.method) {
            case POST:
                return post("POST", options);
            case PATCH:
                return post("PATCH", options);
            case DELETE:
                return delete(options);
            default:
                throw new IOException("Http Method not supported");
        }
    }

    private HttpURLConnection post(String method, RequestOptions options) throws IOException {
        HttpURLConnection connection = createConnection(options);

        connection.setDoOutput(true);
        // HttpURLConnection's setRequestMethod rejects PATCH, so a PATCH goes out as a POST
        // carrying an override header for the server.
        if ("PATCH".equals(method)) {
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        }

        connection.setRequestMethod("POST");

        OutputStream output = null;
        try {
            // Opening the output stream connects, so headers must already be set. The body is
            // encoded in the options' charset, so it must not be null for POST or PATCH.
            output = connection.getOutputStream();
            output.write(options.body.getBytes(options.charset));
        } finally {
            if (output != null) {
                output.close();
            }
        }

        return connection;
    }

    private HttpURLConnection delete(RequestOptions options) throws IOException {
        HttpURLConnection connection = createConnection(options);
        // DELETE sends no body, so the request only goes out when execute asks for the response
        // code.
        connection.setRequestMethod("DELETE");

        return connection;
    }

    private HttpURLConnection createConnection(RequestOptions options) throws IOException {
        URL url;

        try {
            url = new URL(options.url);
        } catch (MalformedURLException e) {
            // Rewrapping as IOException lets execute turn a bad URL into an ApiException as well.
            throw new IOException(e);
        }

        HttpURLConnection connection;
        // When the config supplies a proxy, the connection is opened through it.
        if (options.config.proxy() != null) {
            connection = (HttpURLConnection) url.openConnection(options.config.proxy());
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }

        connection.setConnectTimeout(options.connectionTimeout);
        connection.setReadTimeout(options.readTimeout);
        connection.setUseCaches(false);

        // headers must not be null, since every entry is copied onto the connection before it
        // connects.
        for (Map.Entry<String, String> header : options.headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }

        return connection;
    }

    private String getResponseBody(InputStream responseStream, RequestOptions options) throws IOException {
        // Responses without a body (e.g. no error stream or 204) yield an empty string
        if (responseStream == null) {
            return "";
        }

        Scanner scanner = new Scanner(responseStream, options.charset);

        // The \A delimiter matches only at the start of input, so next returns the whole stream as
        // one token; an empty stream has no token and gives an empty string.
        String responseBody = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        responseStream.close();

        return responseBody;
    }
}
