/*
 * Merges a FixerResponse into one entry list, in the order fixed, skipped, warnings, exemptions.
 * It always writes that list as JSON report data, and writes HTML and SARIF only for the files
 * that are non-null. Each written file gets its parent directories created and its absolute path
 * logged at lifecycle level. Locations are relative to the project directory, while SARIF URIs are
 * relative to the root directory.
 */
package kotlinx.library.watchdog

import groovy.json.JsonOutput
import java.io.File
import org.gradle.api.logging.Logger

/** Writes the report data and, where their files are given, the HTML and SARIF reports. */
internal object ProjectReportWriter {
    private class Entry(val kind: String, val name: String, val at: FixerLocation, val detail: String) {
        val path = File(at.path)
    }

    fun write(
        response: FixerResponse,
        updatesSources: Boolean,
        diagnosticSeverities: Map<String, WatchdogSeverity>,
        projectPath: String,
        projectDirectory: File,
        projectDirectoryPathFromRoot: String,
        ideLinks: ApiWatchdogIdeLinks?,
        htmlFile: File?,
        sarifFile: File?,
        reportDataFile: File,
        logger: Logger,
    ) {
        // Only the wording depends on updatesSources: a fix reads "fixed with X" or "fixable with
        // X", and a Fix without an annotation names "a KDoc".
        val fix = if (updatesSources) "fixed with" else "fixable with"
        fun Entry.where() = location(at, projectDirectory)
        val entries = response.fixed.map { Entry("error", it.diagnostic, it, "$fix ${it.annotation ?: "a KDoc"}") } +
            response.skipped.map { Entry("error", it.diagnostic, it, it.reason) } +
            response.warnings.map { Entry("warning", it.diagnostic, it, it.reason) } +
            response.exemptions.map { Entry("exemption", it.annotation, it, "exempted") }
        fun write(file: File, text: String) {
            file.parentFile.mkdirs()
            file.writeText(text)
            logger.lifecycle("API Watchdog report: ${file.absolutePath}")
        }
        fun json(value: Any) = JsonOutput.prettyPrint(JsonOutput.toJson(value))

        write(reportDataFile, json(mapOf(
            "project" to projectPath,
            "directory" to projectDirectoryPathFromRoot,
            "entries" to entries.map {
                mapOf("kind" to it.kind, "name" to it.name, "location" to it.where(), "detail" to it.detail)
            },
        )))
        if (htmlFile != null) {
            // The & is replaced first, so the & of the entities added afterwards isn't escaped
            // again; "a<b" becomes "a&lt;b".
            fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
            val rows = entries.joinToString("\n") {
                val where = escape(it.where())
                // The link is built from the absolute path and is escaped as well, so the & in
                // IntelliJ's default template becomes &amp; inside href.
                val link = ideLinks?.link(it.path.absolutePath, it.at.line)
                val cell = if (link == null) where else "<a href=\"${escape(link)}\">$where</a>"
                "<tr><td>${it.kind}</td><td>$cell</td><td>${escape(it.name)}</td><td>${escape(it.detail)}</td></tr>"
            }
            write(htmlFile, "<html><body><h1>API Watchdog report of $projectPath</h1>\n<table>\n$rows\n</table></body></html>\n")
        }
        if (sarifFile != null) {
            // Exemptions stay out of SARIF. A name missing from diagnosticSeverities gets level
            // error, and the rest get their severity lowercased.
            val results = entries.filter { it.kind != "exemption" }.map {
                // The URI joins the project's directory from the root with the path inside the
                // project: a file lib/src/A.kt of a project at lib gives lib/src/A.kt.
                mapOf(
                    "ruleId" to it.name,
                    "level" to (diagnosticSeverities[it.name] ?: WatchdogSeverity.ERROR).name.lowercase(),
                    "message" to mapOf("text" to "${it.name}: ${it.detail}"),
                    "locations" to listOf(mapOf("physicalLocation" to mapOf(
                        "artifactLocation" to mapOf("uri" to File(projectDirectoryPathFromRoot).resolve(it.path.relativeTo(projectDirectory)).invariantSeparatorsPath),
                        "region" to mapOf("startLine" to it.at.line.toInt()),
                    ))),
                )
            }
            write(sarifFile, json(mapOf(
                "version" to "2.1.0",
                "runs" to listOf(mapOf("tool" to mapOf("driver" to mapOf("name" to "API Watchdog")), "results" to results)),
            )))
        }
    }
}
