/*
 * Gives each report a Boolean input switch and an optional output file; the plugin defaults both
 * switches to true and the files to build/reports/apiWatchdog, named after the task.
 */
package kotlinx.library.watchdog

import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile

/** The reports that a watchdog task writes beside its report data. */
public interface WatchdogReports {
    @get:Input
    public val html: Property<Boolean>

    @get:OutputFile
    @get:Optional
    public val htmlFile: RegularFileProperty

    @get:Input
    public val sarif: Property<Boolean>

    @get:OutputFile
    @get:Optional
    public val sarifFile: RegularFileProperty
}
