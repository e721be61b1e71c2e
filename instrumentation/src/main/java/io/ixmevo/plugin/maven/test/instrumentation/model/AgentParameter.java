package io.ixmevo.plugin.maven.test.instrumentation.model;

/**
 * A parameter passed to the test JVM as -D&lt;key&gt;=&lt;value&gt; beside the Ixmevo Agent.
 */
public class AgentParameter {

    private final String key;
    private final String value;

    public AgentParameter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
