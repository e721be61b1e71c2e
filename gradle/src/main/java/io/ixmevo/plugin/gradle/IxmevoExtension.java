/*
 * Holds a Java agent path set from the build script and adds it as a -javaagent JVM argument to a
 * task. The path must be set before apply runs.
 */
package io.ixmevo.plugin.gradle;

import org.gradle.api.GradleException;
import org.gradle.api.Task;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.process.JavaForkOptions;

public class IxmevoExtension {
    private static final Logger LOGGER = Logging.getLogger(IxmevoExtension.class);

    private String agentPath;

    public String getAgentPath() {
        return agentPath;
    }

    public void setAgentPath(final String agentPath) {
        this.agentPath = agentPath;
    }

    /**
     * Rejects a null or empty path with a GradleException before touching the task.
     */
    public <T extends Task & JavaForkOptions> void apply(final T task) {
        if (getAgentPath() == null || getAgentPath().isEmpty()) {
            throw new GradleException("Ixmevo Agent path is null or empty.");
        }
        LOGGER.debug("Add Ixmevo Java agent " + getAgentPath() + " to " + task.getName());
        task.jvmArgs(getJvmArgs());
    }

    private String getJvmArgs() {
        try {
            // For example, the path lib/agent.jar yields -javaagent:lib/agent.jar.
            return "-javaagent:" + getAgentPath();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
