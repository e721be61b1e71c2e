/*
 * Writes small poms to a temporary folder, runs MavenInstrumentationProcessor with a fixed agent
 * path and two parameters, then reads the poms back. Each test checks which files were reported as
 * updated and what each argLine holds. The three cases cover a module that declares plugins under
 * a parent, a plugin-less module whose parent receives surefire, and projects with no parent pom
 * at all.
 */
package io.ixmevo.plugin.maven.test.instrumentation;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.ixmevo.plugin.maven.test.instrumentation.model.AgentParameter;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.maven.model.Model;
import org.apache.maven.model.PluginContainer;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MavenInstrumentationProcessorTest {

    /**
     * The expected options, built from the agent path and the two parameters passed in process, in
     * that order.
     */
    private static final String AGENT_ARGS = "-javaagent:/opt/agent.jar -Dixmevo.apiKey=k1 -Dixmevo.env=ci";

    @TempDir
    Path dir;

    @Test
    void instrumentsDeclaredPluginsOfModulesOnly() throws Exception {
        String parent = pom("parent.xml", "");
        String module = pom("module.xml", "<build><plugins><plugin><artifactId>maven-surefire-plugin</artifactId>"
                + "<configuration><argLine>-Xmx1g</argLine></configuration></plugin></plugins></build>"
                + "<profiles><profile><id>it</id><build><plugins><plugin><artifactId>maven-failsafe-plugin</artifactId>"
                + "</plugin></plugins></build></profile></profiles>");
        String other = pom("other.xml", "");

        // Only the module is reported: the other pom has no test plugins, and the parent stays
        // untouched while a module declares surefire.
        assertEquals(singletonList(module), process(new String[] {module, other}, parent));
        Model model = read(module);
        assertEquals("-Xmx1g " + AGENT_ARGS, argLine(model.getBuild(), "maven-surefire-plugin"));
        assertEquals(AGENT_ARGS, argLine(model.getProfiles().get(0).getBuild(), "maven-failsafe-plugin"));
        // Surefire is still the only main-build plugin, so an existing declaration is extended
        // rather than added again.
        assertEquals(1, model.getBuild().getPlugins().size());
        // Compares bytes with the text originally written, so any rewrite of the parent pom would
        // fail this check even if its model were unchanged.
        assertEquals(pomText(""), new String(Files.readAllBytes(Paths.get(parent)), StandardCharsets.UTF_8));
    }

    @Test
    void addsSurefireToExistingParentPomsWhenNoModuleHasIt() throws Exception {
        String parent = pom("parent.xml", "");
        String module = pom("module.xml", "");

        // The parent argument is a comma-separated list of paths; the nonexistent first path is
        // passed over and surefire goes into the existing parent.
        List<String> updated = process(new String[] {module}, dir.resolve("missing.xml") + "," + parent);

        assertEquals(singletonList(parent), updated);
        assertEquals(AGENT_ARGS, argLine(read(parent).getBuild(), "maven-surefire-plugin"));
        // The plugin-less module gets no build section at all.
        assertEquals(null, read(module).getBuild());
    }

    @Test
    void addsSurefireToModulesWithoutParentPom() throws Exception {
        String module = pom("module.xml", "");

        assertEquals(singletonList(module), process(new String[] {module}, null));
        assertEquals(AGENT_ARGS, argLine(read(module).getBuild(), "maven-surefire-plugin"));
        // An empty pom list with no parent pom yields an empty result.
        assertEquals(emptyList(), process(new String[0], null));
    }

    private List<String> process(String[] pomFiles, String parentPomPaths) {
        return MavenInstrumentationProcessor.getInstance().process("/opt/agent.jar",
                Arrays.asList(new AgentParameter("ixmevo.apiKey", "k1"), new AgentParameter("ixmevo.env", "ci")),
                pomFiles, parentPomPaths);
    }

    private String pom(String name, String content) throws Exception {
        return Files.write(dir.resolve(name), pomText(content).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String pomText(String content) {
        return "<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId><artifactId>a</artifactId>"
                + "<version>1</version>" + content + "</project>";
    }

    private static Model read(String pom) throws Exception {
        try (Reader reader = Files.newBufferedReader(Paths.get(pom))) {
            return new MavenXpp3Reader().read(reader);
        }
    }

    /**
     * Looks plugins up by the groupId:artifactId key, relying on Maven's default group for plugins
     * declared without one; a missing plugin, configuration or argLine throws
     * NullPointerException.
     */
    private static String argLine(PluginContainer build, String artifactId) {
        Xpp3Dom configuration = (Xpp3Dom) build.getPluginsAsMap()
                .get("org.apache.maven.plugins:" + artifactId).getConfiguration();
        return configuration.getChild("argLine").getValue();
    }
}
