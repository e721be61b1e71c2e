/*
 * Walks the runner's working directory for every pom.xml and passes them all to the shared
 * MavenInstrumentationProcessor. The API key goes in as the ixmevo.apiKey agent parameter, and the
 * top-level pom.xml is named as the parent pom. The list the processor returns is kept in
 * updatedPoms. main runs initialize once from command-line arguments and then prints that list.
 */
package io.ixmevo.examples;

import io.ixmevo.plugin.maven.test.instrumentation.MavenInstrumentationProcessor;
import io.ixmevo.plugin.maven.test.instrumentation.model.AgentParameter;
import io.ixmevo.plugin.teamcity.foresight.utils.IBuildToolForesightInitializer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import jetbrains.buildServer.agent.BuildRunnerContext;

/**
 * Instruments the Maven project in a runner's working directory: its pom.xml is the parent pom,
 * and every pom.xml under it a module pom.
 */
public class MavenForesightInitializer implements IBuildToolForesightInitializer {

    private final String agentPath;
    /**
     * Stays empty until initialize succeeds, then holds whatever list the processor returned.
     */
    private List<String> updatedPoms = Collections.emptyList();

    public MavenForesightInitializer(String agentPath) {
        this.agentPath = agentPath;
    }

    @Override
    public void initialize(BuildRunnerContext runner, String apiKey) {
        Path projectDir = runner.getWorkingDirectory().toPath();
        // The walk keeps directory handles open until its stream is closed, hence the
        // try-with-resources.
        try (Stream<Path> paths = Files.walk(projectDir)) {
            // Path.endsWith compares whole name elements, so a file named app-pom.xml is skipped
            // while the root pom.xml itself is included.
            String[] pomFiles = paths.filter(path -> path.endsWith("pom.xml")).map(Path::toString)
                    .toArray(String[]::new);
            updatedPoms = MavenInstrumentationProcessor.getInstance().process(agentPath,
                    Collections.singletonList(new AgentParameter("ixmevo.apiKey", apiKey)), pomFiles,
                    projectDir.resolve("pom.xml").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Arguments: the agent path, the Maven project's folder and the API key.
     */
    public static void main(String[] args) {
        MavenForesightInitializer initializer = new MavenForesightInitializer(args[0]);
        File projectDir = new File(args[1]);
        // BuildRunnerContext declares only getWorkingDirectory, so a lambda can supply the project
        // folder.
        initializer.initialize(() -> projectDir, args[2]);
        initializer.updatedPoms.forEach(System.out::println);
    }
}
