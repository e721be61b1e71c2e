package io.ixmevo.plugin.maven.test.instrumentation.checker;

/**
 * Instruments maven-failsafe-plugin where a pom declares it.
 */
public class FailsafeChecker extends PluginChecker {

    public FailsafeChecker() {
        super("maven-failsafe-plugin", false);
    }
}
