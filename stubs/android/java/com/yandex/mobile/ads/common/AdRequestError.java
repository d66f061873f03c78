/*
 * Stand-in for the Yandex mobile ads SDK, which Maven Central does not serve: no ad network exists
 * here, so every load answers "no ad".
 */
package com.yandex.mobile.ads.common;

public class AdRequestError {

    public static final int CODE_NO_FILL = 4;

    private final int code;

    public AdRequestError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
