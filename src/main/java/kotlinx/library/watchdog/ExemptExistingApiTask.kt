package kotlinx.library.watchdog

import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.UntrackedTask

/**
 * Runs the exemption fixer over the production Kotlin compilations and rewrites their sources: it
 * adds backwards-compatibility exemptions at the watchdog's errors, adds placeholder KDoc where
 * needed and removes redundant exemptions. Diagnostics it can't fix are logged as needing manual
 * attention; warnings stay and are only listed in the report.
 */
@UntrackedTask(because = "Rewrites the Kotlin sources it analyzes")
@Suppress("UnnecessaryAbstractClass")
public abstract class ExemptExistingApiTask : ApiWatchdogReportTask() {

    /**
     * The fixer rewrites the sources it analyzes, which is why this task is untracked.
     */
    @get:Internal
    override val updatesSources: Boolean
        get() = true

    @get:Internal
    override val noCompilationWarning: String
        get() = "The project doesn't have a Kotlin compilation except tests, so the task doesn't " +
                "have any watchdog diagnostics to exempt."

    /** Reports what the fixer applied and what needs manual attention. */
    override fun logResponse(response: FixerResponse) {
        val directory = projectDirectory.get().asFile
        var exemptions = 0
        var kdocs = 0
        var cleanups = 0
        for (fix in response.fixed) {
            val location = location(fix, directory)
            when {
                // Checked first, so a fix without an annotation counts as a placeholder KDoc
                // whatever its diagnostic.
                fix.annotation == null -> {
                    kdocs += 1
                    logger.lifecycle("A placeholder KDoc documents ${fix.diagnostic} at $location")
                }
                fix.diagnostic == "REDUNDANT_EXEMPTION" -> {
                    cleanups += 1
                    logger.lifecycle("Removed the redundant @${fix.annotation} at $location")
                }
                else -> {
                    exemptions += 1
                    logger.lifecycle("@${fix.annotation} exempts ${fix.diagnostic} at $location")
                }
            }
        }
        // Logged at warn level so they stand out from the lifecycle lines for applied fixes.
        for (skip in response.skipped) {
            logger.warn(
                "${skip.diagnostic} at ${location(skip, directory)} needs manual attention: " +
                        skip.reason,
            )
        }
        // For example, 2 exemptions and 1 KDoc with no cleanups in 3 files gives "Added 2
        // backwards-compatibility exemption(s) and 1 placeholder KDoc(s) in 3 file(s)."
        logger.lifecycle(
            if (exemptions == 0 && kdocs == 0 && cleanups == 0 && response.skipped.isEmpty()) {
                "No watchdog errors to exempt."
            } else {
                "Added $exemptions backwards-compatibility exemption(s)" +
                    (if (kdocs == 0) "" else " and $kdocs placeholder KDoc(s)") +
                    (if (cleanups == 0) "" else ", removed $cleanups redundant exemption(s),") +
                    " in ${response.modifiedFiles.size} file(s)." +
                    (if (response.skipped.isEmpty()) {
                        ""
                    } else {
                        " ${response.skipped.size} diagnostic(s) need manual attention."
                    })
            },
        )
        // Warnings never enter the counts above; only their total is logged here.
        if (response.warnings.isNotEmpty()) {
            logger.lifecycle(
                "${response.warnings.size} warning(s) stay, because the task exempts errors " +
                        "only. The report lists them.",
            )
        }
    }
}
