package kotlinx.library.watchdog

import java.io.File
import java.io.Serializable

/** The IDE project that the HTML report links into: the root project's directory. */
internal data class ApiWatchdogIdeProject(val directory: String) : Serializable

/** A link template for the HTML report, in which `{path}` and `{line}` stand for a location. */
public data class ApiWatchdogIdeLinkSetup(val template: String) : Serializable

internal class ApiWatchdogIdeLinks(private val template: String) {
    fun link(path: String, line: String): String = template.replace("{path}", path).replace("{line}", line)

    companion object {
        /** The setup's links, else IntelliJ's; null when the project has no `.idea` directory. */
        fun detect(project: ApiWatchdogIdeProject, setup: ApiWatchdogIdeLinkSetup?): ApiWatchdogIdeLinks? =
            if (!File(project.directory, ".idea").isDirectory) null
            else ApiWatchdogIdeLinks(setup?.template ?: "idea://open?file={path}&line={line}")
    }
}
