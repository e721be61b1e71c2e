/*
 * Applies IxmevoTestPlugin to an in-memory Gradle project in the constructor, so each test method
 * gets a fresh project. Each test then fires only the afterEvaluate hooks. One test checks that a
 * configured agent path reaches a Test task's JVM arguments, and the other that a missing path
 * fails with a GradleException.
 */
package io.ixmevo.plugin.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.tasks.testing.Test;
import org.gradle.testfixtures.ProjectBuilder;

class IxmevoTestPluginTest {

    private final Project project = ProjectBuilder.builder().build();

    IxmevoTestPluginTest() {
        project.getPluginManager().apply(IxmevoTestPlugin.class);
    }

    @org.junit.jupiter.api.Test
    void addsAgentToTestTasksOnceConfigured() {
        // The task and the extension's agent path must both be set before afterEvaluate fires, or
        // the assertion cannot see the argument.
        Test test = project.getTasks().create("test", Test.class);
        project.getExtensions().getByType(IxmevoExtension.class).setAgentPath("/opt/agent.jar");
        afterEvaluate();
        assertTrue(test.getJvmArgs().contains("-javaagent:/opt/agent.jar"));
    }

    @org.junit.jupiter.api.Test
    void failsWithoutAgentPath() {
        project.getTasks().create("test", Test.class);
        Throwable e = assertThrows(GradleException.class, this::afterEvaluate);
        // Any exceptions wrapped around the plugin's failure are peeled off down to the innermost
        // cause before its type and message are checked.
        while (e.getCause() != null) {
            e = e.getCause();
        }
        assertEquals(GradleException.class, e.getClass());
        assertEquals("Ixmevo Agent path is null or empty.", e.getMessage());
    }

    // ProjectBuilder's project cannot run a full evaluation here, so only its afterEvaluate actions run.
    private void afterEvaluate() {
        ((ProjectInternal) project).getProjectEvaluationBroadcaster().afterEvaluate(project, project.getState());
    }
}
