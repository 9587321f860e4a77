// Stands in for the exemption fixer tool kotlinx.library:watchdog-fixer, which can't be had here; it works on
// source lines, not a syntax tree. Its request and answer files are those of ExemptionFixerRunner and FixerResponse.
package kotlinx.library.watchdog.fixer

import java.io.File

private const val EXEMPTION = "ExistingApi"
private val exemptionPattern = Regex("""@(kotlinx\.library\.watchdog\.)?$EXEMPTION\b\s*""")

fun main(args: Array<String>) {
    val request = File(args[0]).readLines().map { it.split('\t') }
    fun values(key: String) = request.filter { it[0] == key }
    val rewrite = values("rewrite").single()[1].toBoolean()
    val severities = values("severity").associate { it[1] to it[2] }
    val sources = values("source").associate { File(it[1]).canonicalPath to File(it[1]).readLines().toMutableList() }
    // Each `DIAGNOSTIC<TAB>path<TAB>line<TAB>message`, bottom up in each file, so that a line added or removed
    // doesn't move the lines still to fix.
    val diagnostics = values("diagnostics").flatMap { File(it[1]).readLines() }.filter { it.isNotBlank() }
        .map { it.split('\t').toMutableList().apply { set(1, File(get(1)).canonicalPath) } }
        .sortedWith(compareBy<List<String>> { it[1] }.thenByDescending { it[2].toInt() })
    val answer = mutableListOf<String>()
    val modified = sortedSetOf<String>()
    for ((name, path, line, message) in diagnostics) {
        val lines = sources[path]
        val index = line.toInt() - 1
        fun skip(reason: String) = answer.add("SKIPPED\t$name\t$path\t$line\t$reason")
        fun fix(annotation: String) = answer.add("FIXED\t$name\t$path\t$line\t$annotation").also { modified += path }
        when {
            severities[name] == "WARNING" -> answer += "WARNING\t$name\t$path\t$line\t$message"
            lines == null -> skip("the file isn't among the analyzed sources")
            index !in lines.indices -> skip("the file has no line $line")
            name != "REDUNDANT_EXEMPTION" -> {
                val kdoc = name == "UNDOCUMENTED_API"
                lines.add(index, lines[index].takeWhile { it.isWhitespace() } +
                    if (kdoc) "/** TODO: document. */" else "@kotlinx.library.watchdog.$EXEMPTION")
                fix(if (kdoc) "" else EXEMPTION)
            }
            !exemptionPattern.containsMatchIn(lines[index]) -> skip("the line has no exemption annotation")
            else -> {
                val rest = lines[index].replace(exemptionPattern, "")
                if (rest.isBlank()) lines.removeAt(index) else lines[index] = rest
                fix(EXEMPTION)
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
