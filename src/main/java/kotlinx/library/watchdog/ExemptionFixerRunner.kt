/*
 * Hands the fixer tool its work through files. It writes a tab-separated request into the
 * temporary directory and runs the tool in a separate JVM through Gradle's ExecOperations, with
 * the request and answer paths as arguments. It then parses the answer file into a FixerResponse.
 */
package kotlinx.library.watchdog

import java.io.ByteArrayOutputStream
import java.io.File
import org.gradle.api.GradleException
import org.gradle.api.file.FileCollection
import org.gradle.process.ExecOperations

/** Runs the fixer tool on a request file and reads its answer file. */
internal object ExemptionFixerRunner {
    fun run(
        temporaryDirectory: File,
        diagnosticReports: Set<File>,
        sourceFiles: Set<File>,
        fixerToolArtifact: FileCollection,
        fixerClasspath: FileCollection,
        diagnosticSeverities: Map<String, WatchdogSeverity>,
        kotlinVersion: String,
        execOperations: ExecOperations,
        updatesSources: Boolean,
    ): FixerResponse {
        val request = File(temporaryDirectory, "fixer-request.txt")
        val answer = File(temporaryDirectory, "fixer-answer.txt")
        // Each row is a key and its values joined by tabs, for example severity, MUTABLE, WARNING.
        // Report paths that aren't existing files are left out, while every source file is listed.
        request.writeText(
            (listOf("kotlinVersion\t$kotlinVersion", "rewrite\t$updatesSources") +
                diagnosticReports.filter { it.isFile }.map { "diagnostics\t$it" } +
                sourceFiles.map { "source\t$it" } +
                diagnosticSeverities.map { "severity\t${it.key}\t${it.value}" }).joinToString("\n"),
        )
        val output = ByteArrayOutputStream()
        val result = execOperations.javaexec {
            it.classpath(fixerToolArtifact, fixerClasspath)
            it.mainClass.set("kotlinx.library.watchdog.fixer.MainKt")
            it.args(request, answer)
            it.standardOutput = output
            it.errorOutput = output
            // The exit code is checked below instead, so a failure ends in a GradleException that
            // carries the tool's combined stdout and stderr.
            it.isIgnoreExitValue = true
        }
        if (result.exitValue != 0) throw GradleException("The exemption fixer failed:\n$output")
        return FixerResponse.read(answer)
    }
}
