package kotlinx.library.watchdog

import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Nested
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault
import org.jetbrains.kotlin.gradle.plugin.KotlinCompilation

/**
 * Base task that runs the exemption fixer over the diagnostic reports of the production Kotlin
 * compilations and writes the watchdog report data, plus the HTML and SARIF reports when enabled.
 * When there is no compilation to analyze, it logs [noCompilationWarning] and writes an empty report.
 */
@DisableCachingByDefault(
    because = "Reads diagnostic reports that Kotlin compile tasks don't declare as outputs",
)
/**
 * Kept abstract so Gradle generates the implementations of the abstract properties and injects the
 * services.
 */
@Suppress("UnnecessaryAbstractClass")
public abstract class ApiWatchdogReportTask : DefaultTask() {

    /** The production Kotlin compilations whose diagnostic reports the task reads. */
    @get:Input
    internal abstract val compilationNames: ListProperty<String>

    /** The compilations' diagnostic reports, read without input tracking. */
    @get:Internal
    internal abstract val diagnosticReports: ConfigurableFileCollection

    /** The production Kotlin source files. */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    internal abstract val sourceFiles: ConfigurableFileCollection

    /** The exemption fixer tool. */
    @get:Classpath
    internal abstract val fixerArtifact: ConfigurableFileCollection

    /** The fixer's runtime classpath. */
    @get:Classpath
    internal abstract val fixerClasspath: ConfigurableFileCollection

    /**
     * Passed to the fixer; as an input, changing it makes the task run again.
     */
    @get:Input
    internal abstract val kotlinVersion: Property<String>

    /** The project directory. */
    @get:Internal
    internal abstract val projectDirectory: DirectoryProperty

    @get:Input
    internal abstract val projectIdentityPath: Property<String>

    /**
     * The project directory relative to the root is the tracked input, while the absolute
     * projectDirectory stays internal.
     */
    @get:Input
    internal abstract val projectDirectoryFromRoot: Property<String>

    /** The diagnostic severities in effect. */
    @get:Input
    internal abstract val diagnosticSeverities: MapProperty<String, WatchdogSeverity>

    /** The IDE project used to detect the HTML report's links, when present. */
    @get:Input
    @get:Optional
    internal abstract val ideProject: Property<ApiWatchdogIdeProject>

    /** The IDE link setup, when configured. */
    @get:Input
    @get:Optional
    internal abstract val ideLinkSetup: Property<ApiWatchdogIdeLinkSetup>

    /**
     * Nested so Gradle tracks whatever inputs and outputs the reports declare; the object factory
     * supplies their managed properties.
     */
    @get:Nested
    public val reports: WatchdogReports = project.objects.newInstance(WatchdogReports::class.java)

    @get:Inject
    internal abstract val execOperations: ExecOperations

    /** The report data file written each run. */
    @get:OutputFile
    internal abstract val reportDataFile: RegularFileProperty

    /** Whether the fixer rewrites the analyzed sources. */
    @get:Internal
    internal abstract val updatesSources: Boolean

    /** The warning logged when there is no compilation to analyze. */
    @get:Internal
    internal abstract val noCompilationWarning: String

    /**
     * Lets build scripts set up the reports in a block instead of through the property.
     */
    public fun reports(action: Action<WatchdogReports>) {
        action.execute(reports)
    }

    /** Adds a compilation's name, report file and sources, and a dependency on its compile task. */
    internal fun addCompilation(compilation: KotlinCompilation<*>, reportFile: Provider<RegularFile>, project: Project) {
        compilationNames.add(compilation.name)
        diagnosticReports.from(reportFile)
        sourceFiles.from(project.provider { compilation.allKotlinSourceSets.map { it.kotlin } })
        dependsOn(compilation.compileTaskProvider)
    }

    /** Logs the fixer's response; does nothing by default. */
    internal open fun logResponse(response: FixerResponse) {}

    /** Runs the fixer and writes the reports. */
    @TaskAction
    internal fun writeReport() {
        // With no compilation the fixer never runs, but the report writer still runs on
        // FixerResponse.EMPTY, so the report data file is written on every run.
        val response = if (compilationNames.get().isEmpty()) {
            logger.warn(noCompilationWarning)
            FixerResponse.EMPTY
        } else {
            // The diagnostic reports are read here without input tracking, which is why caching is
            // disabled for this task.
            ExemptionFixerRunner.run(
                temporaryDirectory = temporaryDir,
                diagnosticReports = diagnosticReports.files,
                sourceFiles = sourceFiles.files,
                fixerToolArtifact = fixerArtifact,
                fixerClasspath = fixerClasspath,
                diagnosticSeverities = diagnosticSeverities.get(),
                kotlinVersion = kotlinVersion.get(),
                execOperations = execOperations,
                updatesSources = updatesSources,
            )
        }
        // Runs before the reports are written, so a subclass logs the same response the reports
        // hold.
        logResponse(response)
        // IDE links are detected only when an IDE project is set and the HTML report is on; each
        // report file is null when its report is off.
        ProjectReportWriter.write(
            response = response,
            updatesSources = updatesSources,
            diagnosticSeverities = diagnosticSeverities.get(),
            projectPath = projectIdentityPath.get(),
            projectDirectory = projectDirectory.get().asFile,
            projectDirectoryPathFromRoot = projectDirectoryFromRoot.get(),
            ideLinks = ideProject.orNull
                ?.takeIf { reports.html.get() }
                ?.let { ApiWatchdogIdeLinks.detect(it, ideLinkSetup.orNull) },
            htmlFile = if (reports.html.get()) reports.htmlFile.get().asFile else null,
            sarifFile = if (reports.sarif.get()) reports.sarifFile.get().asFile else null,
            reportDataFile = reportDataFile.get().asFile,
            logger = logger,
        )
    }
}
