package com.ssd.rest;

/**
 * The server answered with a status outside 2xx.
 */
public class HttpException extends RuntimeException {

    public HttpException(int code, String message) {
        // For example "HTTP 404 Not Found". A missing reason phrase is written as "null".
        super("HTTP " + code + " " + message);
    }
}
