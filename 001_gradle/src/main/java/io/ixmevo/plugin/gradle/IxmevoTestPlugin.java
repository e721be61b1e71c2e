package io.ixmevo.plugin.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.tasks.testing.Test;

public class IxmevoTestPlugin implements Plugin<Project> {
    @Override
    public void apply(final Project project) {
        final IxmevoExtension extension = project.getExtensions().create("ixmevo", IxmevoExtension.class);
        // Applies the agent only to Test tasks added after this point, as each is registered.
        project.getTasks().withType(Test.class).whenTaskAdded(extension::apply);
    }
}
