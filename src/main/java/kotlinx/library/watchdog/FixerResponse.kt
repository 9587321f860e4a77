package kotlinx.library.watchdog

import java.io.File

/** What the fixer did, or would do, and the exemptions in the sources. */
internal class FixerResponse(
    val fixed: List<Fix>,
    val skipped: List<Skip>,
    val warnings: List<Skip>,
    val modifiedFiles: List<String>,
    val exemptions: List<AppliedExemption>,
) {
    /** [annotation] is null for a placeholder KDoc. */
    class Fix(val diagnostic: String, val annotation: String?, override val line: String, override val path: String) : FixerLocation

    /** [reason] is a warning's message. */
    class Skip(val diagnostic: String, val reason: String, override val line: String, override val path: String) : FixerLocation

    companion object {
        val EMPTY = FixerResponse(emptyList(), emptyList(), emptyList(), emptyList(), emptyList())

        /** Reads the lines `KIND<TAB>...` that the fixer writes. */
        fun read(answer: File): FixerResponse {
            val rows = answer.readLines().map { it.split('\t') }.groupBy { it[0] }.withDefault { emptyList() }
            fun skips(kind: String) = rows.getValue(kind).map { Skip(it[1], it[4], it[3], it[2]) }
            return FixerResponse(
                rows.getValue("FIXED").map { Fix(it[1], it[4].ifEmpty { null }, it[3], it[2]) },
                skips("SKIPPED"),
                skips("WARNING"),
                rows.getValue("MODIFIED").map { it[1] },
                rows.getValue("EXEMPTION").map { AppliedExemption(it[1], it[3], it[2]) },
            )
        }
    }
}

/** A place in the sources where the fixer did or found something. */
public interface FixerLocation {
    public val line: String
    public val path: String
}

/** The location as `path/relative/to/project:line`. */
internal fun location(location: FixerLocation, projectDirectory: File): String =
    "${File(location.path).relativeTo(projectDirectory).invariantSeparatorsPath}:${location.line}"
