package com.ssd.rest;

/**
 * A finished HTTP answer; its body is already read into memory.
 */
public class Response {

    private final Body body;

    /**
     * The array is kept without a copy. body().bytes() returns that same array on every call.
     */
    Response(byte[] bytes) {
        this.body = new Body(bytes);
    }

    public Body body() {
        return body;
    }

    public static class Body {
        private final byte[] bytes;

        Body(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] bytes() {
            return bytes;
        }
    }
}
