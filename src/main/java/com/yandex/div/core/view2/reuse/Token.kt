package com.yandex.div.core.view2.reuse

import com.yandex.div.internal.core.DivItemBuilderResult
import com.yandex.div2.Div

/**
 * Token of a div item at a given child index, carrying the div and its properties hash.
 */
abstract class Token(val item: DivItemBuilderResult, val childIndex: Int) {
    val divHash: Int
    val div: Div

    /**
     * Both fields are read once at construction and never refreshed.
     */
    init {
        divHash = item.div.propertiesHash()
        div = item.div
    }
}
