package kotlinx.library.watchdog

/** How the checker reports a diagnostic. */
public enum class WatchdogSeverity { ERROR, WARNING }
