/*
 * Stand-in for DivKit, which Maven Central does not serve: only what the Kotlin helpers name.
 */
package com.yandex.div2;

public abstract class Div {
    public abstract int propertiesHash();
}
