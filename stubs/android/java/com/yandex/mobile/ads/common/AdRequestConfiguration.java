/*
 * Stand-in for the Yandex mobile ads SDK, which Maven Central does not serve: no ad network exists
 * here, so every load answers "no ad".
 */
package com.yandex.mobile.ads.common;

public class AdRequestConfiguration {

    public static class Builder {
        public Builder(String adUnitId) {
        }

        public AdRequestConfiguration build() {
            return new AdRequestConfiguration();
        }
    }
}
