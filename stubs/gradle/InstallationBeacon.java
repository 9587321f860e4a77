// Stand-in for Gradle's installation beacon: Gradle finds its installation from the jar that holds this class.
package org.gradle.internal.installation.beacon;

public class InstallationBeacon {
}
