/*
 * Passes the collect flag through only when feedsReport is set. Otherwise the result is always
 * false.
 */
package kotlinx.library.watchdog

import org.gradle.api.Transformer

internal class CollectTransformer(
    private val feedsReport: Boolean,
) : Transformer<Boolean, Boolean> {
    override fun transform(collect: Boolean): Boolean = feedsReport && collect
}
