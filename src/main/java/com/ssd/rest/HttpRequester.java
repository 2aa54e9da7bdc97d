package com.ssd.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * REST client over HttpURLConnection. {@link #create(Class)} implements a service interface whose
 * methods take the full URL first: a method with only the URL sends a GET, one with a second
 * argument POSTs it as a JSON body. Each call blocks until the whole answer is read, so callers
 * run it off the main thread.
 */
public class HttpRequester {

    private static final int TIMEOUT_MILLIS = 15000;

    public <T> T create(Class<T> service) {
        // Object methods are answered by this requester rather than the proxy. The second argument
        // goes through String.valueOf, so a null one sends the body "null" as a POST. Service
        // methods must return Response, or the proxy call fails.
        return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (proxy, method, args) -> method.getDeclaringClass() == Object.class
                        ? method.invoke(this, args)
                        : execute((String) args[0], args.length > 1 ? String.valueOf(args[1]) : null)));
    }

    /** An IOException reaches the caller as an UncheckedIOException with the same message. */
    private Response execute(String url, String jsonBody) {
        try {
            return send(url, jsonBody);
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }

    private Response send(String url, String jsonBody) throws IOException {
        // openConnection does not connect yet. The timeouts below cover the connect made by
        // getOutputStream or getResponseCode.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Each timeout bounds a single connect or a single read wait, not the whole request.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (jsonBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Sends the request, which is a GET when there is no body, and waits for the status
            // line.
            int code = connection.getResponseCode();
            // Only 2xx succeeds. A redirect that HttpURLConnection does not follow, such as one
            // across protocols, throws as well.
            if (code < 200 || code > 299) {
                // The error body is not read. The finally block still disconnects.
                throw new HttpException(code, connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                return new Response(readAll(in));
            }
        } finally {
            // Runs on success and on every throw, including HttpException.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
