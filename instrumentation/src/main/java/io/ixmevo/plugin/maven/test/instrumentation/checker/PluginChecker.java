/*
 * Reads a pom into the Maven model and finds the org.apache.maven.plugins plugin with this
 * checker's artifactId. It appends a -javaagent option and its -D parameters to that plugin's
 * argLine, then writes the whole model back over the file. checkProfiles handles each profile's
 * build, while checkPom handles the main build and can also add the plugin when it is missing.
 * Each call rereads the file, so running both on one pom keeps the other's changes. checkProfiles
 * resets instrumented and checkPom only ever sets it, so calling checkProfiles first leaves the
 * flag true when either changed the pom.
 */
package io.ixmevo.plugin.maven.test.instrumentation.checker;

import io.ixmevo.plugin.maven.test.instrumentation.model.AgentParameter;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Build;
import org.apache.maven.model.Model;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginContainer;
import org.apache.maven.model.Profile;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.model.io.xpp3.MavenXpp3Writer;
import org.codehaus.plexus.util.xml.Xpp3Dom;

/**
 * The checks shared by the test plugin checkers: the plugin's configuration gets the Ixmevo Agent
 * and its parameters in its argLine, and the pom is written back.
 */
public abstract class PluginChecker implements Checker {

    /**
     * The Maven model gives plugins declared without a groupId this default group, so such plugins
     * match the key; a plugin declared under any other groupId is not found.
     */
    private static final String PLUGIN_GROUP_ID = "org.apache.maven.plugins";

    // True when the last checkProfiles and checkPom of a pom changed that pom.
    public final AtomicBoolean instrumented = new AtomicBoolean();

    private final String artifactId;
    // Whether the plugin is added to a pom that lacks it when there is no parent pom.
    private final boolean addedWithoutParentPom;

    protected PluginChecker(String artifactId, boolean addedWithoutParentPom) {
        this.artifactId = artifactId;
        this.addedWithoutParentPom = addedWithoutParentPom;
    }

    @Override
    public void checkProfiles(String agentPath, List<AgentParameter> agentParameterList, String pomFilePath,
            Boolean noParentPom) {
        Model model = readPom(pomFilePath);
        boolean changed = false;
        for (Profile profile : model.getProfiles()) {
            Plugin plugin = findPlugin(profile.getBuild());
            // A profile whose build is null or lacks the plugin is left alone, and the plugin is
            // never added to a profile.
            if (plugin != null) {
                addAgent(plugin, agentPath, agentParameterList);
                changed = true;
            }
        }
        // Set even when false, so this call clears any earlier result; the pom is rewritten only
        // when at least one profile changed.
        instrumented.set(changed);
        if (changed) {
            writePom(model, pomFilePath);
        }
    }

    @Override
    public void checkPom(String agentPath, List<AgentParameter> agentParameterList, String pomFilePath,
            Boolean noParentPom) {
        Model model = readPom(pomFilePath);
        Plugin plugin = findPlugin(model.getBuild());
        // The plugin is created only when the main build lacks it, there is no parent pom, and the
        // checker allows it (surefire does, failsafe does not); noParentPom is unboxed here, so it
        // must not be null when the plugin is missing.
        if (plugin == null && noParentPom && addedWithoutParentPom) {
            if (model.getBuild() == null) {
                model.setBuild(new Build());
            }
            // No version, so a parent's pluginManagement or Maven's default chooses it.
            plugin = new Plugin();
            plugin.setArtifactId(artifactId);
            model.getBuild().addPlugin(plugin);
        }
        // The flag is only ever set to true here and never cleared, so a true left by
        // checkProfiles survives.
        if (plugin != null) {
            addAgent(plugin, agentPath, agentParameterList);
            writePom(model, pomFilePath);
            instrumented.set(true);
        }
    }

    private Plugin findPlugin(PluginContainer build) {
        // getPluginsAsMap is keyed by groupId:artifactId, so the lookup ignores the plugin's
        // version.
        return build == null ? null : build.getPluginsAsMap().get(Plugin.constructKey(PLUGIN_GROUP_ID, artifactId));
    }

    // Appends the agent and its parameters to the plugin-level argLine, or sets it where there was none.
    private static void addAgent(Plugin plugin, String agentPath, List<AgentParameter> agentParameterList) {
        // With agent /opt/agent.jar and parameters ixmevo.apiKey=k1 and ixmevo.env=ci this builds
        // "-javaagent:/opt/agent.jar -Dixmevo.apiKey=k1 -Dixmevo.env=ci"; values are appended
        // without quoting.
        StringBuilder agentArgs = new StringBuilder("-javaagent:").append(agentPath);
        for (AgentParameter parameter : agentParameterList) {
            agentArgs.append(" -D").append(parameter.getKey()).append('=').append(parameter.getValue());
        }
        // Only the plugin-level configuration is changed; configurations inside executions are
        // left as they are.
        Xpp3Dom configuration = (Xpp3Dom) plugin.getConfiguration();
        if (configuration == null) {
            configuration = new Xpp3Dom("configuration");
            plugin.setConfiguration(configuration);
        }
        Xpp3Dom argLine = configuration.getChild("argLine");
        if (argLine == null) {
            argLine = new Xpp3Dom("argLine");
            configuration.addChild(argLine);
        }
        String current = argLine.getValue();
        // An existing "-Xmx1g" becomes "-Xmx1g -javaagent:…"; each call appends again, so
        // instrumenting the same pom twice repeats the agent options.
        argLine.setValue(StringUtils.isEmpty(current) ? agentArgs.toString() : current + " " + agentArgs);
    }

    private static Model readPom(String pomFilePath) {
        try (Reader reader = Files.newBufferedReader(Paths.get(pomFilePath))) {
            return new MavenXpp3Reader().read(reader);
        } catch (Exception e) {
            // Both file errors and XML parse errors surface as a RuntimeException wrapping the
            // cause.
            throw new RuntimeException(e);
        }
    }

    private static void writePom(Model model, String pomFilePath) {
        try (Writer writer = Files.newBufferedWriter(Paths.get(pomFilePath))) {
            new MavenXpp3Writer().write(writer, model);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
