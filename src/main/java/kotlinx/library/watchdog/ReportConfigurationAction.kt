/*
 * Declares the configuration through which other projects request this project's report. It is
 * consumable, not resolvable, and identified by a custom usage, the documentation category and the
 * report root directory.
 */
package kotlinx.library.watchdog

import java.io.File
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.attributes.Category
import org.gradle.api.attributes.Usage

internal class ReportConfigurationAction(
    private val project: Project,
    private val rootDirectory: File,
) : Action<Configuration> {
    override fun execute(configuration: Configuration) {
        configuration.isCanBeConsumed = true
        configuration.isCanBeResolved = false
        configuration.description = "The API Watchdog report of this project"
        // The custom usage value stops ordinary library consumers from selecting this variant.
        configuration.attributes.attribute(
            Usage.USAGE_ATTRIBUTE,
            project.objects.named(Usage::class.java, "library-api-watchdog-report")
        )
        configuration.attributes.attribute(
            Category.CATEGORY_ATTRIBUTE,
            project.objects.named(Category::class.java, Category.DOCUMENTATION)
        )
        // The absolute path keeps the value independent of the working directory, since variant
        // matching compares attribute values exactly.
        configuration.attributes.attribute(API_WATCHDOG_REPORT_ROOT_DIRECTORY_ATTRIBUTE, rootDirectory.absolutePath)
    }
}
