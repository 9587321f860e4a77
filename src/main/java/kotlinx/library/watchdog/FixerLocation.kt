package kotlinx.library.watchdog

import java.io.File

/** A place in the sources where the fixer did or found something. */
public interface FixerLocation {
    public val line: String
    public val path: String
}

/** The location as `path/relative/to/project:line`. */
internal fun location(location: FixerLocation, projectDirectory: File): String =
    "${File(location.path).relativeTo(projectDirectory).invariantSeparatorsPath}:${location.line}"
