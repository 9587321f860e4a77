/*
 * Holds the apiWatchdog settings; WatchdogSupportPlugin defaults enabled, suggestAbiValidation and
 * dependencyExposure to true and explicitApiRequirement to Strict.
 */
package kotlinx.library.watchdog

import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.jetbrains.kotlin.gradle.dsl.ExplicitApiMode

/** The `apiWatchdog` settings. */
public abstract class WatchdogGradleExtension {
    /**
     * When false, isApplicable keeps the compiler plugin off every compilation.
     */
    public abstract val enabled: Property<Boolean>

    public abstract val explicitApiRequirement: Property<ExplicitApiMode>

    public abstract val suggestAbiValidation: Property<Boolean>

    public abstract val dependencyExposure: Property<Boolean>

    /** A diagnostic that has none is an error. */
    public abstract val diagnosticSeverities: MapProperty<String, WatchdogSeverity>

    public abstract val ideLinkSetup: Property<ApiWatchdogIdeLinkSetup>
}
