package kotlinx.library.watchdog

/** An exemption applied at a source location. */
class AppliedExemption(
    val annotation: String,
    override val line: String,
    override val path: String,
) : FixerLocation
