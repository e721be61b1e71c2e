package io.ixmevo.plugin.maven.test.instrumentation.checker;

/**
 * Instruments maven-surefire-plugin, and adds it to a pom that lacks it where there is no parent pom.
 */
public class SurefireChecker extends PluginChecker {

    public SurefireChecker() {
        super("maven-surefire-plugin", true);
    }
}
