/*
 * Prepares a Kotlin compilation task for diagnostic collection. The collect flag becomes a task
 * input, and while it is true it turns off up-to-date checks and caching and clears the report
 * file. Forcing explicit API adds a warning-level compiler flag.
 */
package kotlinx.library.watchdog

import org.gradle.api.Action
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.jetbrains.kotlin.gradle.tasks.KotlinCompilationTask

internal class CompilationTaskSetupAction(
    private val collect: Provider<Boolean>,
    private val forceExplicitApi: Provider<Boolean>,
    private val reportFile: Provider<RegularFile>,
) : Action<KotlinCompilationTask<*>> {
    override fun execute(task: KotlinCompilationTask<*>) {
        task.inputs.property("apiWatchdog.collectDiagnosticsForExempts", collect)
        // A skipped or cache-restored run would not execute the doFirst action below, so both are
        // disabled while collecting.
        task.outputs.upToDateWhen { !collect.get() }
        task.outputs.doNotCacheIf("watchdog diagnostic collection is enabled") { collect.get() }

        // This is mapped lazily, so a false value contributes no argument at all.
        task.compilerOptions.freeCompilerArgs.addAll(
            forceExplicitApi.map { if (it) listOf("-Xexplicit-api=warning") else emptyList() }
        )

        // Each collecting compilation starts from an empty report file.
        task.doFirst(
            Action {
                if (collect.get()) {
                    reportFile.get().asFile.apply {
                        parentFile.mkdirs()
                        writeText("")
                    }
                }
            }
        )
    }
}
