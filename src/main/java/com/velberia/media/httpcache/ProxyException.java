/*
 * A checked failure carrying an ErrorCode, which CacheTask passes to error listeners as its
 * number.
 */
package com.velberia.media.httpcache;

public final class ProxyException extends Exception {
    public final ErrorCode errorCode;

    public ProxyException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
