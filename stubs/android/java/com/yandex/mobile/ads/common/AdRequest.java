/*
 * Stand-in for the Yandex mobile ads SDK, which Maven Central does not serve: no ad network exists
 * here, so every load answers "no ad".
 */
package com.yandex.mobile.ads.common;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
