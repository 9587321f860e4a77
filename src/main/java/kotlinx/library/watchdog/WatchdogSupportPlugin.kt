/*
 * Once a Kotlin plugin is applied, this plugin creates the apiWatchdog extension, the fixer and
 * report configurations and the exemptExistingApi and generateApiWatchdogReport tasks. As a
 * KotlinCompilerPluginSupportPlugin, it also gives each compilation's compiler plugin its options.
 * setUp fills the lateinit fields that isApplicable and applyToCompilation later read, so it must
 * run before any compilation is configured. Whether compilations collect diagnostics is decided
 * when the task graph is ready, and compile tasks see that choice only through providers.
 * Production compilations also hand their diagnostics files to both tasks.
 */
package kotlinx.library.watchdog

import org.gradle.api.Project
import org.gradle.api.attributes.Attribute
import org.gradle.api.attributes.AttributeContainer
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import org.jetbrains.kotlin.gradle.dsl.ExplicitApiMode
import org.jetbrains.kotlin.gradle.dsl.KotlinSingleTargetExtension
import org.jetbrains.kotlin.gradle.dsl.kotlinExtension
import org.jetbrains.kotlin.gradle.plugin.KotlinBasePlugin
import org.jetbrains.kotlin.gradle.plugin.KotlinCompilation
import org.jetbrains.kotlin.gradle.plugin.KotlinCompilerPluginSupportPlugin
import org.jetbrains.kotlin.gradle.plugin.KotlinPlatformType
import org.jetbrains.kotlin.gradle.plugin.KotlinTargetsContainer
import org.jetbrains.kotlin.gradle.plugin.SubpluginArtifact
import org.jetbrains.kotlin.gradle.plugin.SubpluginOption
import org.jetbrains.kotlin.gradle.plugin.getKotlinPluginVersion
import org.jetbrains.kotlin.tooling.core.KotlinToolingVersion
import org.jetbrains.kotlin.tooling.core.toKotlinVersion

/** The root directory of the build whose reports a consumer of `apiWatchdogReportElements` selects. */
public val API_WATCHDOG_REPORT_ROOT_DIRECTORY_ATTRIBUTE: Attribute<String> =
    Attribute.of("kotlinx.library.watchdog.rootDirectory", String::class.java)

/** The Kotlin plugin calls it for each compilation to get the checker's options. */
public class WatchdogSupportPlugin : KotlinCompilerPluginSupportPlugin {
    private lateinit var extension: WatchdogGradleExtension

    // This is false until the task graph is ready. Compilations see it only through collect
    // providers, which read the value when queried rather than when configured.
    private lateinit var collectSetting: Property<Boolean>
    private lateinit var exemptTask: TaskProvider<ExemptExistingApiTask>
    private lateinit var reportTask: TaskProvider<GenerateApiWatchdogReportTask>

    override fun apply(target: Project) {
        // setUp waits for a Kotlin plugin, so applying this plugin before or after it makes no
        // difference; a project with no Kotlin plugin gets nothing.
        target.plugins.withType(KotlinBasePlugin::class.java).configureEach { setUp(target) }
    }

    private fun setUp(project: Project) {
        // These conventions are defaults that the build script can override before the
        // afterEvaluate actions below run.
        extension = project.extensions.create("apiWatchdog", WatchdogGradleExtension::class.java).apply {
            enabled.convention(true)
            explicitApiRequirement.convention(ExplicitApiMode.Strict)
            suggestAbiValidation.convention(true)
            dependencyExposure.convention(true)
        }
        val configurations = project.configurations
        // Builds add to apiWatchdogExposable the dependencies whose types the API may expose; each
        // production compilation's exposable classpath view extends it.
        configurations.register(EXPOSABLE, UnresolvableConfigurationAction)
        val fixer = configurations.create("apiWatchdogFixer")
        project.dependencies.add(fixer.name, "$GROUP:watchdog-fixer:$VERSION")
        val fixerClasspath = configurations.create("apiWatchdogFixerClasspath")
        // The dependency is derived from the applied Kotlin plugin's version, which is looked up
        // lazily through a provider.
        project.dependencies.addProvider(
            fixerClasspath.name,
            project.provider { kotlinPluginVersion(project) }.map(KotlinCompilerDependencyTransformer(project.dependencies)),
        )
        // Other projects resolve report data through this configuration; the test selects it by
        // usage, documentation category and the root directory attribute.
        configurations.register("apiWatchdogReportElements", ReportConfigurationAction(project, project.rootDir))

        exemptTask = project.tasks.register("exemptExistingApi", ExemptExistingApiTask::class.java)
        reportTask = project.tasks.register("generateApiWatchdogReport", GenerateApiWatchdogReportTask::class.java)
        // Configures every ApiWatchdogReportTask, generateApiWatchdogReport included, with the
        // fixer files, project paths and report conventions.
        project.tasks.withType(ApiWatchdogReportTask::class.java).configureEach { configure(it) }
        val exemptInGraph = project.objects.property(Boolean::class.java).convention(false)
        collectSetting = project.objects.property(Boolean::class.java).convention(false)
        // The report task receives exemptInGraph as a lazy value, so it can tell whether
        // exemptExistingApi runs in the same build.
        reportTask.configure(ExemptionTaskConfigurationAction(exemptTask, exemptInGraph))
        // exemptInGraph is set first because collectSetting reads it. Scheduling either task makes
        // collectSetting true, while a build running neither leaves both false.
        project.gradle.taskGraph.whenReady { graph ->
            exemptInGraph.set(graph.hasTask(exemptTask.get()))
            collectSetting.set(exemptInGraph.get() || graph.hasTask(reportTask.get()))
        }
        // afterEvaluate runs these after the build script, so they see the user's extension
        // values.
        project.afterEvaluate(ProjectWatchdogAction(extension, this))
        project.afterEvaluate(ReportElementsProjectAction(extension.enabled, project, reportTask))
    }

    private fun configure(task: ApiWatchdogReportTask) = task.apply {
        group = "verification"
        fixerArtifact.from(project.configurations.named("apiWatchdogFixer"))
        fixerClasspath.from(project.configurations.named("apiWatchdogFixerClasspath"))
        kotlinVersion.set(kotlinPluginVersion(project))
        projectDirectory.set(project.layout.projectDirectory)
        projectIdentityPath.set(project.buildTreePath)
        // For example, a subproject at lib gives lib.
        projectDirectoryFromRoot.set(project.projectDir.relativeTo(project.rootDir).invariantSeparatorsPath)
        diagnosticSeverities.set(extension.diagnosticSeverities)
        // ApiWatchdogIdeLinks.detect looks for .idea in this root directory to decide whether HTML
        // links are made.
        ideProject.set(ApiWatchdogIdeProject(project.rootDir.path))
        ideLinkSetup.set(extension.ideLinkSetup)
        val build = project.layout.buildDirectory
        reports.html.convention(true)
        // For generateApiWatchdogReport, these give
        // build/reports/apiWatchdog/generateApiWatchdogReport.html and .sarif, plus
        // build/apiWatchdog/generateApiWatchdogReport.json for the data.
        reports.htmlFile.convention(build.file("reports/apiWatchdog/$name.html"))
        reports.sarif.convention(true)
        reports.sarifFile.convention(build.file("reports/apiWatchdog/$name.sarif"))
        reportDataFile.convention(build.file("apiWatchdog/$name.json"))
    }

    // This is read when the Kotlin plugin asks. When it is false, applyToCompilation isn't called
    // for any compilation, so no options, diagnostics file or classpath view are set up.
    override fun isApplicable(kotlinCompilation: KotlinCompilation<*>): Boolean = extension.enabled.get()

    override fun getCompilerPluginId(): String = "kotlinx.library.watchdog"

    override fun getPluginArtifact(): SubpluginArtifact = SubpluginArtifact(GROUP, "watchdog-compiler-plugin", VERSION)

    override fun applyToCompilation(kotlinCompilation: KotlinCompilation<*>): Provider<List<SubpluginOption>> {
        val project = kotlinCompilation.project
        val configurations = project.configurations
        // Target and compilation names are joined in camel case, so target jvm and compilation
        // main give jvmMain; this name keys the diagnostics file and the classpath view.
        val name = (kotlinCompilation.target.name + kotlinCompilation.name.replaceFirstChar(Char::uppercaseChar))
            .replaceFirstChar(Char::lowercaseChar)
        val feedsReport = feedsReport(kotlinCompilation)
        val collect = collectSetting.map(CollectTransformer(feedsReport))
        // Both watchdog tasks are given this file below, but only for production compilations.
        val reportFile = project.layout.buildDirectory.file("apiWatchdog/diagnostics/$name.txt")
        // In the plugin test, a collecting compile task gains -Xexplicit-api=warning even with
        // explicit API disabled, and its first action empties a stale diagnostics file.
        kotlinCompilation.compileTaskProvider.configure(
            CompilationTaskSetupAction(collect, collect.map(ForceExplicitApiTransformer(project)), reportFile)
        )
        // Every compilation gets the annotations, tests included; compileOnly keeps them off the
        // runtime classpath.
        addExemptionAnnotations(kotlinCompilation)
        var exposableClasspath: Provider<List<String>> = project.provider { emptyList() }
        if (feedsReport) {
            exemptTask.configure(ExemptExistingApiCompilationAction(kotlinCompilation, reportFile, project))
            reportTask.configure(GenerateReportCompilationAction(kotlinCompilation, reportFile, project))
            // For jvmMain, the view is named jvmMainApiWatchdogExposableClasspath and extends both
            // apiWatchdogExposable and the compilation's api configuration.
            val view = configurations.register(
                "${name}ApiWatchdogExposableClasspath",
                ClasspathViewConfigurationAction(
                    "The dependencies whose types the API of the $name compilation may expose",
                    { extendsFrom(configurations.getByName(EXPOSABLE), configurations.getByName(kotlinCompilation.apiConfigurationName)) },
                    configurations.named(kotlinCompilation.compileDependencyConfigurationName),
                    this,
                ),
            )
            // Android compilations take their files through an artifact view, while every other
            // platform uses the resolved files directly; resolution waits until the provider is
            // read.
            exposableClasspath = view.map {
                val files = if (kotlinCompilation.platformType != KotlinPlatformType.androidJvm) it.incoming.files
                else it.incoming.artifactView(AndroidClassesArtifactAction).files
                files.map(FilePathFunction)
            }
        }
        // The plugin test expects false while collecting and the extension's value otherwise.
        val dependencyExposure = extension.dependencyExposure.map(DependencyExposureTransformer(collect))
        // Each compilation gets one collect, one reportFile and one dependencyExposure option,
        // then one exposableClasspath option per path and one severity option per entry, such as
        // MUTABLE=WARNING.
        return project.provider {
            listOf(
                SubpluginOption("collect", collect.get().toString()),
                SubpluginOption("reportFile", reportFile.get().asFile.path),
                SubpluginOption("dependencyExposure", dependencyExposure.get().toString()),
            ) + exposableClasspath.get().map { SubpluginOption("exposableClasspath", it) } +
                extension.diagnosticSeverities.get().map { SubpluginOption("severity", "${it.key}=${it.value}") }
        }
    }

    // The unchecked cast lets each key reach attribute() whatever its value type.
    internal fun copyFrom(to: AttributeContainer, from: AttributeContainer) {
        @Suppress("UNCHECKED_CAST")
        for (key in from.keySet()) to.attribute(key as Attribute<Any>, from.getAttribute(key)!!)
    }

    // Any mode the build set is left alone, so kotlin { explicitApiWarning() } stays Warning, as
    // the test checks.
    internal fun requireExplicitApiMode(project: Project, requirement: ExplicitApiMode) {
        if (project.kotlinExtension.explicitApi == null) project.kotlinExtension.explicitApi = requirement
    }

    // Handles both single-target and multi-target extensions; all() also covers compilations added
    // later, and only production compilations get the annotations.
    internal fun addExemptionAnnotationsWithoutChecks(project: Project) {
        val kotlin = project.kotlinExtension
        val targets = if (kotlin is KotlinSingleTargetExtension<*>) listOf(kotlin.target) else (kotlin as KotlinTargetsContainer).targets
        for (target in targets) target.compilations.matching { feedsReport(it) }.all { addExemptionAnnotations(it) }
    }

    private fun addExemptionAnnotations(compilation: KotlinCompilation<*>) {
        compilation.project.dependencies.add(compilation.compileOnlyConfigurationName, "$GROUP:watchdog-annotations:$VERSION")
    }

    /** The production compilations: main, and Android's that aren't tests. */
    private fun feedsReport(compilation: KotlinCompilation<*>): Boolean = compilation.name == KotlinCompilation.MAIN_COMPILATION_NAME ||
        (compilation.platformType == KotlinPlatformType.androidJvm && !compilation.name.endsWith("Test"))

    internal companion object {
        const val VERSION = "0.1.0"
        private const val GROUP = "kotlinx.library"
        private const val EXPOSABLE = "apiWatchdogExposable"
        private const val ABI_VALIDATOR = "org.jetbrains.kotlinx.binary-compatibility-validator"

        fun hasExplicitApiMode(project: Project): Boolean =
            project.kotlinExtension.explicitApi.let { it == ExplicitApiMode.Strict || it == ExplicitApiMode.Warning }

        // The validator counts when it is applied to this project or to the root project.
        fun hasAbiValidation(project: Project): Boolean =
            project.plugins.hasPlugin(ABI_VALIDATOR) || project.rootProject.plugins.hasPlugin(ABI_VALIDATOR)

        // For example, 2.2.0 points to the Kotlin plugin's own setting, while 2.1.20 points to the
        // validator plugin.
        fun abiValidationSuggestion(projectPath: String, kotlinVersion: String): String =
            "Project $projectPath has no ABI validation: " + if (KotlinToolingVersion(kotlinVersion).toKotlinVersion().isAtLeast(2, 2)) {
                "enable the Kotlin plugin's own, kotlin { abiValidation { enabled = true } }."
            } else {
                "apply the $ABI_VALIDATOR plugin."
            }

        fun kotlinPluginVersion(project: Project): String = project.getKotlinPluginVersion()
    }
}
