/*
 * Keeps the force flag only when WatchdogSupportPlugin.hasExplicitApiMode reports false for the
 * project. The mode is rechecked on each transform.
 */
package kotlinx.library.watchdog

import org.gradle.api.Project
import org.gradle.api.Transformer

internal class ForceExplicitApiTransformer(
    private val project: Project,
) : Transformer<Boolean, Boolean> {
    override fun transform(forceExplicitApi: Boolean): Boolean = forceExplicitApi && !WatchdogSupportPlugin.hasExplicitApiMode(project)
}
