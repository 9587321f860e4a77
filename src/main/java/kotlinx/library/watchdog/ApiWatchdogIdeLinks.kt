package kotlinx.library.watchdog

import java.io.File
import java.io.Serializable

/** The root project's directory, where the IDE project is. */
internal data class ApiWatchdogIdeProject(val directory: String) : Serializable

/** A link template for the HTML report, with `{path}` and `{line}`. */
public data class ApiWatchdogIdeLinkSetup(val template: String) : Serializable

internal class ApiWatchdogIdeLinks(private val template: String) {
    fun link(path: String, line: String): String = template.replace("{path}", path).replace("{line}", line)

    companion object {
        /** Null without `.idea`; IntelliJ's links unless set up. */
        fun detect(project: ApiWatchdogIdeProject, setup: ApiWatchdogIdeLinkSetup?): ApiWatchdogIdeLinks? =
            if (!File(project.directory, ".idea").isDirectory) null
            else ApiWatchdogIdeLinks(setup?.template ?: "idea://open?file={path}&line={line}")
    }
}
