package kotlinx.library.watchdog

import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.jetbrains.kotlin.gradle.dsl.ExplicitApiMode

/** The `apiWatchdog` settings. */
public abstract class WatchdogGradleExtension {
    /** When false, only the exemption annotations are added. */
    public abstract val enabled: Property<Boolean>

    /** The explicit API mode set where the build sets none. */
    public abstract val explicitApiRequirement: Property<ExplicitApiMode>

    public abstract val suggestAbiValidation: Property<Boolean>

    /** Whether the checker reports dependency types that the API exposes. */
    public abstract val dependencyExposure: Property<Boolean>

    /** By diagnostic name; a diagnostic that has none is an error. */
    public abstract val diagnosticSeverities: MapProperty<String, WatchdogSeverity>

    public abstract val ideLinkSetup: Property<ApiWatchdogIdeLinkSetup>
}
