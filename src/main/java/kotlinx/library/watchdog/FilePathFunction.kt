/*
 * Maps a file to its path string exactly as given, without making it absolute.
 */
package kotlinx.library.watchdog

import java.io.File

internal object FilePathFunction : (File) -> String {
    override fun invoke(file: File): String = file.path
}
