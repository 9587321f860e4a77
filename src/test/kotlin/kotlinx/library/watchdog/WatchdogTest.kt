/*
 * Checks the plugin on Gradle projects built in a temporary directory. Each test writes a
 * build.gradle, evaluates it, calls run with task names and inspects the extension, tasks,
 * configurations, compiler options, log, sources and report files. A process-wide buffer copies
 * everything printed to System.out, and project() clears it, so log shows only output since the
 * last project was made. diagnostics() writes the main compilation's diagnostics file by hand, and
 * the watchdog tasks then read that file.
 */
package kotlinx.library.watchdog

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.gradle.api.Project
import org.gradle.api.attributes.Category
import org.gradle.api.attributes.Usage
import org.jetbrains.kotlin.gradle.dsl.ExplicitApiMode
import org.jetbrains.kotlin.gradle.dsl.kotlinExtension
import org.jetbrains.kotlin.gradle.tasks.KotlinCompilationTask
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.gradle.evaluate
import stubs.gradle.run

/** Gradle logs to the System.out that it first finds: this one. */
private val output = ByteArrayOutputStream().also { System.setOut(PrintStream(TeeStream(System.out, it), true)) }

/**
 * Only the one-byte write is overridden, and OutputStream's default array writes call it once per
 * byte, so every printed byte reaches both the console and the buffer.
 */
private class TeeStream(val out: PrintStream, val copy: ByteArrayOutputStream) : java.io.OutputStream() {
    override fun write(b: Int) = out.write(b).also { copy.write(b) }
}

/**
 * This is the plugin's report data convention for the generateApiWatchdogReport task.
 */
private const val REPORT_DATA = "build/apiWatchdog/generateApiWatchdogReport.json"

class WatchdogTest {
    @TempDir
    lateinit var dir: File
    private val log: String get() = output.toString()
    private val source by lazy { File(dir, "src/main/kotlin/A.kt").apply { parentFile.mkdirs() } }

    /**
     * Every project applies the Kotlin JVM and watchdog plugins and marks MUTABLE as a warning,
     * and the test's own script follows. The at and parent arguments let a test make a second
     * project or a subproject. Resetting the output here makes log start with this evaluation.
     */
    private fun project(script: String = "", at: File = dir, parent: Project? = null): Project {
        File(at, "build.gradle").apply { parentFile.mkdirs() }.writeText(
            "apply plugin: 'org.jetbrains.kotlin.jvm'\napply plugin: 'kotlinx.library.watchdog'\nrepositories { mavenLocal() }\n" +
                "apiWatchdog.diagnosticSeverities.put('MUTABLE', kotlinx.library.watchdog.WatchdogSeverity.WARNING)\n$script",
        )
        output.reset()
        return evaluate(at, parent)
    }

    /**
     * For example, "MUTABLE 3" becomes the row MUTABLE, src/main/kotlin/A.kt, 3, message, joined
     * by tabs.
     */
    private fun diagnostics(vararg diagnostics: String) = File(dir, "build/apiWatchdog/diagnostics/main.txt")
        .apply { parentFile.mkdirs() }
        .writeText(diagnostics.joinToString("") { it.replace(" ", "\tsrc/main/kotlin/A.kt\t") + "\tmessage\n" })

    private fun read(path: String) = File(dir, path).readText()

    private fun compileTask(project: Project) = project.tasks.getByName("compileKotlin") as KotlinCompilationTask<*>

    @Test
    fun `apply adds the extension, the tasks and the configurations`() {
        val project = project()
        assertTrue(project.extensions.getByName("apiWatchdog") is WatchdogGradleExtension)
        assertTrue(project.tasks.getByName("exemptExistingApi") is ExemptExistingApiTask)
        assertTrue(project.tasks.getByName("generateApiWatchdogReport") is GenerateApiWatchdogReportTask)
        assertTrue(project.configurations.names.containsAll(listOf("apiWatchdogExposable", "apiWatchdogReportElements")))
    }

    @Test
    fun `a watchdog task in the graph makes the compile task collect`() {
        // With explicit API disabled, the warning flag stays off until the report task is
        // scheduled. Collecting then forces the flag on, and the compile action clears the stale
        // row.
        val project = project("apiWatchdog.explicitApiRequirement = org.jetbrains.kotlin.gradle.dsl.ExplicitApiMode.Disabled")
        val compile = compileTask(project)
        assertFalse("-Xexplicit-api=warning" in compile.compilerOptions.freeCompilerArgs.get())
        run(project, "generateApiWatchdogReport")
        assertEquals(true, compile.inputs.properties["apiWatchdog.collectDiagnosticsForExempts"])
        assertTrue("-Xexplicit-api=warning" in compile.compilerOptions.freeCompilerArgs.get())
        diagnostics("STALE 1")
        compile.actions.first().execute(compile)
        assertEquals("", File(dir, "build/apiWatchdog/diagnostics/main.txt").readText())
    }

    @Test
    fun `the checker gets its options, without dependency exposure while collecting`() {
        val project = project("dependencies { apiWatchdogExposable files('lib.jar') }")
        // The replace strips the compiler plugin id from option keys so that the checks can name
        // them plainly.
        fun options() = compileTask(project).inputs.properties.filterKeys { it.endsWith("asTaskInputArgs") }.toString()
            .replace("kotlinx.library.watchdog.", "")
        assertTrue("collect=false, reportFile=$dir/build/apiWatchdog/diagnostics/main.txt, dependencyExposure=true, " +
            "exposableClasspath.0=$dir/lib.jar" in options(), options())
        assertTrue("severity=MUTABLE=WARNING" in options())
        // Scheduling the report task turns collect on and dependency exposure off.
        run(project, "generateApiWatchdogReport")
        assertTrue("collect=true" in options() && "dependencyExposure=false" in options())
    }

    @Test
    fun `explicit API is required unless the build sets it`() {
        assertEquals(ExplicitApiMode.Strict, project().kotlinExtension.explicitApi)
        // The second project, in dir/b, sets its own mode, which the plugin keeps.
        assertEquals(ExplicitApiMode.Warning, project("kotlin { explicitApiWarning() }", File(dir, "b")).kotlinExtension.explicitApi)
    }

    @Test
    fun `ABI validation is suggested unless applied`() {
        project()
        assertTrue("Project : has no ABI validation: apply the org.jetbrains.kotlinx.binary-compatibility-validator plugin." in log)
        // project() resets the output, so the next check sees only project b's log.
        project("apply plugin: 'org.jetbrains.kotlinx.binary-compatibility-validator'", File(dir, "b"))
        assertFalse("ABI validation" in log)
        // Calling the function directly covers the Kotlin 2.2 branch without applying another
        // Kotlin plugin.
        assertTrue("kotlin { abiValidation" in WatchdogSupportPlugin.abiValidationSuggestion(":", "2.2.0"))
    }

    @Test
    fun `a disabled watchdog adds the annotations only, and its report is empty`() {
        val project = project("apiWatchdog.enabled = false")
        // When disabled, the annotations are the only compileOnly dependency and explicit API
        // stays unset.
        assertEquals("watchdog-annotations", project.configurations.getByName("compileOnly").dependencies.single().name)
        assertEquals(null, project.kotlinExtension.explicitApi)
        run(project, "generateApiWatchdogReport")
        assertTrue("The project doesn't have a Kotlin compilation except tests" in log)
        assertFalse("kind" in read(REPORT_DATA))
    }

    @Test
    fun `other projects resolve the report data by its attributes`() {
        // The root has no build script of its own, and lib becomes its subproject; the consumer
        // asks by usage, category and root directory.
        val root = evaluate(dir)
        project(at = File(dir, "lib"), parent = root)
        val reports = root.configurations.create("reports") {
            it.attributes.attribute(Usage.USAGE_ATTRIBUTE, root.objects.named(Usage::class.java, "library-api-watchdog-report"))
            it.attributes.attribute(Category.CATEGORY_ATTRIBUTE, root.objects.named(Category::class.java, Category.DOCUMENTATION))
            it.attributes.attribute(API_WATCHDOG_REPORT_ROOT_DIRECTORY_ATTRIBUTE, dir.absolutePath)
        }
        root.dependencies.add("reports", root.dependencies.project(mapOf("path" to ":lib")))
        assertEquals(listOf(File(dir, "lib/$REPORT_DATA")), reports.toList())
    }

    @Test
    fun `exemptExistingApi rewrites the sources and logs each fix, and the report waits`() {
        val project = project()
        source.writeText("class A\n@kotlinx.library.watchdog.ExistingApi\nfun b() = 1\nfun c() = 2\n")
        diagnostics("UNDOCUMENTED_API 1", "REDUNDANT_EXEMPTION 2", "IMPLICIT_TYPE 4", "IMPLICIT_TYPE 9", "MUTABLE 3")
        run(project, "exemptExistingApi", "generateApiWatchdogReport")
        assertEquals("/** TODO: document. */\nclass A\nfun b() = 1\n@kotlinx.library.watchdog.ExistingApi\nfun c() = 2\n", source.readText())
        listOf(
            "A placeholder KDoc documents UNDOCUMENTED_API at src/main/kotlin/A.kt:1",
            "Removed the redundant @ExistingApi at src/main/kotlin/A.kt:2",
            "@ExistingApi exempts IMPLICIT_TYPE at src/main/kotlin/A.kt:4",
            "IMPLICIT_TYPE at src/main/kotlin/A.kt:9 needs manual attention: the file has no line 9",
            "Added 1 backwards-compatibility exemption(s) and 1 placeholder KDoc(s), removed 1 redundant exemption(s), " +
                "in 1 file(s). 1 diagnostic(s) need manual attention.",
            "1 warning(s) stay, because the task exempts errors only. The report lists them.",
        ).forEach { assertTrue(it in log, it) }
        // With exemptExistingApi in the same graph, generateApiWatchdogReport writes no report
        // data.
        assertFalse(File(dir, REPORT_DATA).exists())
    }

    @Test
    fun `generateApiWatchdogReport writes the reports and leaves the sources alone`() {
        // The .idea directory exists before evaluation, so the HTML report gets IntelliJ links
        // whose & is escaped inside href.
        File(dir, ".idea").mkdirs()
        val project = project()
        source.writeText("class A\n")
        diagnostics("IMPLICIT_TYPE 1", "MUTABLE 1")
        run(project, "generateApiWatchdogReport")
        assertEquals("class A\n", source.readText())
        // The IMPLICIT_TYPE error comes before the MUTABLE warning because the report lists fixed
        // diagnostics ahead of warnings.
        assertTrue(Regex(""""kind": "error"[^}]*A.kt:1.*"kind": "warning"""", RegexOption.DOT_MATCHES_ALL) in read(REPORT_DATA))
        val html = read("build/reports/apiWatchdog/generateApiWatchdogReport.html")
        assertTrue("<a href=\"idea://open?file=$source&amp;line=1\">src/main/kotlin/A.kt:1</a>" in html, html)
        val sarif = read("build/reports/apiWatchdog/generateApiWatchdogReport.sarif")
        // MUTABLE's level follows its WARNING severity, and the URI is relative to the root, which
        // here is the project itself.
        assertTrue(""""level": "warning"""" in sarif && """"uri": "src/main/kotlin/A.kt"""" in sarif, sarif)
    }
}
