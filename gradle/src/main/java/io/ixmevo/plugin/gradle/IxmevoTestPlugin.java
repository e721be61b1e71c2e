package io.ixmevo.plugin.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.tasks.testing.Test;

public class IxmevoTestPlugin implements Plugin<Project> {
    @Override
    public void apply(final Project project) {
        final IxmevoExtension extension = project.getExtensions().create("ixmevo", IxmevoExtension.class);
        // Applies the agent to every Test task once the build script has configured the extension.
        project.afterEvaluate(p -> p.getTasks().withType(Test.class).all(extension::apply));
    }
}
