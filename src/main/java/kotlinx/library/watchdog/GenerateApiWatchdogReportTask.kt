package kotlinx.library.watchdog

import org.gradle.api.tasks.Internal

/** Writes the watchdog report of the production Kotlin compilations and leaves their sources alone. */
public abstract class GenerateApiWatchdogReportTask : ApiWatchdogReportTask() {

    @get:Internal
    override val updatesSources: Boolean
        get() = false

    @get:Internal
    override val noCompilationWarning: String
        get() = "The project doesn't have a Kotlin compilation except tests, so the watchdog report " +
                "is empty."
}
