// Stands in for the exemption fixer tool (kotlinx.library:watchdog-fixer), which can't be had here. It works
// on source lines rather than a syntax tree. `java ... MainKt REQUEST ANSWER`: REQUEST holds a line each
// `rewrite<TAB>true|false`, `diagnostics<TAB>FILE`, `source<TAB>FILE` and `severity<TAB>DIAGNOSTIC<TAB>SEVERITY`;
// ANSWER gets a line each FIXED, SKIPPED or WARNING (diagnostic, path, line, then the annotation, reason or
// message), EXEMPTION (annotation, path, line) and MODIFIED (path).
package kotlinx.library.watchdog.fixer

import java.io.File

private const val EXEMPTION = "ExistingApi"
private val exemptionPattern = Regex("""@(kotlinx\.library\.watchdog\.)?$EXEMPTION\b(\([^)]*\))?""")

/** A line of a diagnostics file: `DIAGNOSTIC<TAB>path<TAB>line<TAB>message`. */
private class Diagnostic(val name: String, val path: String, val line: Int, val message: String)

fun main(args: Array<String>) {
    val request = File(args[0]).readLines().filter { it.isNotBlank() }.map { it.split('\t') }
    fun values(key: String) = request.filter { it[0] == key }
    val rewrite = values("rewrite").single()[1].toBoolean()
    val severities = values("severity").associate { it[1] to it[2] }
    val sources = values("source").associate { File(it[1]).canonicalPath to File(it[1]).readLines().toMutableList() }
    // Bottom up within each file, so that a line added or removed doesn't move the lines still to fix.
    val diagnostics = values("diagnostics").flatMap { File(it[1]).readLines() }.filter { it.isNotBlank() }
        .map { it.split('\t') }
        .map { Diagnostic(it[0], File(it[1]).canonicalPath, it[2].toInt(), it.getOrElse(3) { "" }) }
        .sortedWith(compareBy<Diagnostic> { it.path }.thenByDescending { it.line })
    val answer = mutableListOf<String>()
    val modified = sortedSetOf<String>()
    for (diagnostic in diagnostics) {
        val lines = sources[diagnostic.path]
        val index = diagnostic.line - 1
        val row = "${diagnostic.name}\t${diagnostic.path}\t${diagnostic.line}"
        fun skip(reason: String) = answer.add("SKIPPED\t$row\t$reason")
        fun fix(annotation: String) = answer.add("FIXED\t$row\t$annotation").also { modified += diagnostic.path }
        when {
            (severities[diagnostic.name] ?: "ERROR") == "WARNING" -> answer += "WARNING\t$row\t${diagnostic.message}"
            lines == null -> skip("the file isn't among the analyzed sources")
            index !in lines.indices -> skip("the file has no line ${diagnostic.line}")
            diagnostic.name == "REDUNDANT_EXEMPTION" -> if (!exemptionPattern.containsMatchIn(lines[index])) {
                skip("the line has no exemption annotation")
            } else {
                val rest = lines[index].replace(Regex(exemptionPattern.pattern + """\s*"""), "")
                if (rest.isBlank()) lines.removeAt(index) else lines[index] = rest
                fix(EXEMPTION)
            }
            else -> {
                val indent = lines[index].takeWhile { it.isWhitespace() }
                val kdoc = diagnostic.name == "UNDOCUMENTED_API"
                lines.add(index, indent + if (kdoc) "/** TODO: document. */" else "@kotlinx.library.watchdog.$EXEMPTION")
                fix(if (kdoc) "" else EXEMPTION)
            }
        }
    }
    for ((path, lines) in sources) {
        if (rewrite && path in modified) File(path).writeText(lines.joinToString("\n", postfix = "\n"))
        (if (rewrite) lines else File(path).readLines()).forEachIndexed { index, line ->
            if (exemptionPattern.containsMatchIn(line)) answer += "EXEMPTION\t$EXEMPTION\t$path\t${index + 1}"
        }
    }
    modified.forEach { answer += "MODIFIED\t$it" }
    File(args[1]).writeText(answer.joinToString("\n", postfix = "\n"))
}
