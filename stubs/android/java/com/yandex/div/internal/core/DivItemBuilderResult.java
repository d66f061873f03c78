/*
 * Stand-in for DivKit, which Maven Central does not serve: only what the Kotlin helpers name.
 */
package com.yandex.div.internal.core;

import com.yandex.div2.Div;

public class DivItemBuilderResult {

    private final Div div;

    public DivItemBuilderResult(Div div) {
        this.div = div;
    }

    public Div getDiv() {
        return div;
    }
}
