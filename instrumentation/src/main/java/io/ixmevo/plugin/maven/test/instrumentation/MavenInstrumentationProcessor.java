package io.ixmevo.plugin.maven.test.instrumentation;

import io.ixmevo.plugin.maven.test.instrumentation.checker.FailsafeChecker;
import io.ixmevo.plugin.maven.test.instrumentation.checker.SurefireChecker;
import io.ixmevo.plugin.maven.test.instrumentation.model.AgentParameter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * The main class that will handle the processing steps for the instrumentation
 * process. For checking potential surefire and failsafe configurations and
 * executions it uses the specific checker classes.
 */
public class MavenInstrumentationProcessor {

    private final Logger logger = LogManager.getLogger(getClass());
    // Surefire checker/updater instance.
    private SurefireChecker surefireChecker;
    // Failsafe checker/updater instance.
    private FailsafeChecker failsafeChecker;
    // Singleton instance
    private static MavenInstrumentationProcessor INSTANCE;

    /**
     * The main starter method for processing the maven instrumentation steps.
     * 
     * @param agentPath          the path of the Ixmevo Agent
     * @param agentParameterList the additional parameters that will be passed to
     *                           the JVM when driving the Ixmevo Agent
     * @param pomFiles           the list of pom files
     * @param parentPomPaths     the parent pom file paths
     * @return the list of updated pom files
     */
    public List<String> process(String agentPath, List<AgentParameter> agentParameterList, String[] pomFiles,
            String parentPomPaths) {
        List<String> updatedPomList = new ArrayList<>();
        // Boolean.parseBoolean is true only for a case-insensitive "true"; an unset variable
        // yields null and falls through to INFO.
        if (Boolean.parseBoolean(System.getenv("IXMEVO_MAVEN_INSTRUMENTATION_DEBUG_ENABLE"))) {
            // Set the log level to DEBUG.
            Configurator.setLevel(logger.getName(), Level.DEBUG);
        } else {
            // Set the log level to INFO.
            Configurator.setLevel(logger.getName(), Level.INFO);
        }
        // This has to run before parentPomExists is computed below, because the ./pom.xml fallback
        // changes that flag.
        parentPomPaths = getParentPomPath(parentPomPaths);
        logger.info("<Execute> Executing maven instrumentation ...");
        logger.info(String.format("<Execute> Found %s pom.xml files", pomFiles.length));
        // The checkers are recreated on every call, so state from an earlier run is not carried
        // over. The helper methods read these fields and depend on this assignment.
        surefireChecker = new SurefireChecker();
        failsafeChecker = new FailsafeChecker();
        AtomicBoolean surefireInstrumented = new AtomicBoolean();
        logger.info("<Execute> Processing the pom files");
        // An empty or null path counts as no parent pom. The checkers then receive noParentPom =
        // true.
        boolean parentPomExists = StringUtils.isNotEmpty(parentPomPaths);
        instrumentPomFileList(agentPath, agentParameterList, pomFiles,
                parentPomExists,
                updatedPomList, surefireInstrumented
        );
        // This runs only when no module pom reported a Surefire instrumentation.
        if (!surefireInstrumented.get()) {
            // No Surefire plugin was found in any pom file, so add Surefire
            // to the parent pom instead.
            instrumentParentPom(agentPath, agentParameterList, parentPomPaths, updatedPomList);
        }
        logger.info("<Execute> Instrumentation is complete");
        updatedPomList.forEach(s -> {
            logger.info("<Execute>  Instrumented pom.xml file : " + s);
        });
        return updatedPomList;
    }

    /**
     * This instrumentation method covers all Surefire related steps to instrument
     * the parent pom file.
     * 
     * @param agentPath          the path of the Ixmevo Agent
     * @param agentParameterList the additional parameters that will be passed to
     *                           the JVM when driving the Ixmevo Agent
     * @param parentPomPaths     the comma separated parent pom file paths
     * @param updatedPomList     the updated pom list
     */
    private void instrumentParentPom(String agentPath, List<AgentParameter> agentParameterList, String parentPomPaths,
            List<String> updatedPomList) {
        logger.info("<Execute> Couldn't find any configuration for Surefire");
        logger.info("<Execute> Adding Surefire to parent pom manually ...");
        // The path list is comma separated, and each entry is handled on its own. With a null or
        // empty string this yields one empty entry, which fails the existence check below.
        String[] parentPoms = StringUtils.defaultString(parentPomPaths).split(",");
        for (String parentPath : parentPoms) {
            File parentPom = new File(parentPath);
            if (parentPom.exists() && parentPom.isFile()) {
                // This always passes true for noParentPom, unlike the per-module calls, which pass
                // the negated parentPomExists.
                surefireChecker.checkPom(agentPath,
                        agentParameterList,
                        parentPath, true);
                logger.info("<Execute> Parent pom is instrumented: " + parentPath);
                updatedPomList.add(parentPath);
            } else {
                // A missing entry is only logged and left out of updatedPomList. The remaining
                // entries are still processed.
                logger.warn("<Execute> Couldn't find parent pom at " + parentPath);
                logger.warn("<Execute> Instrumentation failed for " + parentPath);
            }
        }
    }

    /**
     * This instrumentation method covers all Surefire and Failsafe related steps
     * for the list of pom files.
     * 
     * @param agentPath           the path of the Ixmevo Agent
     * @param agentParameterList  the additional parameters that will be passed to
     *                            the JVM when driving the Ixmevo Agent
     * @param pomFiles            the list pom files
     * @param parentPomExists     a boolean variable represents whether a parent
     *                            pom file exists.
     * @param updatedPomList      the updated pom list
     * @param surefireInstrumented a variable represents whether a Surefire plugin
     *                             was instrumented or not.
     */
    private void instrumentPomFileList(String agentPath, List<AgentParameter> agentParameterList, String[] pomFiles,
            boolean parentPomExists,
            List<String> updatedPomList, AtomicBoolean surefireInstrumented) {
        AtomicBoolean failsafeInstrumented = new AtomicBoolean();
        for (String pomFile : pomFiles) {
            logger.debug(String.format("<Execute> Processing %s", pomFile));
            logger.debug(String.format("<Execute> Checking %s for Surefire plugin", pomFile));
            // Profiles are checked before the top-level pom content for each file, for both
            // Surefire and Failsafe.
            surefireChecker.checkProfiles(agentPath, agentParameterList, pomFile, !parentPomExists);
            surefireChecker.checkPom(agentPath, agentParameterList, pomFile, !parentPomExists);
            // The OR makes the shared flag sticky: once any pom reports Surefire instrumented,
            // later poms cannot clear it.
            surefireInstrumented.set(surefireChecker.instrumented.get() || surefireInstrumented.get());
            logger.debug(String.format("<Execute> Checking %s for Failsafe plugin", pomFile));
            failsafeChecker.checkProfiles(agentPath, agentParameterList, pomFile, !parentPomExists);
            failsafeChecker.checkPom(agentPath, agentParameterList, pomFile, !parentPomExists);
            failsafeInstrumented.set(failsafeChecker.instrumented.get() || failsafeInstrumented.get());
            // The pom is listed as updated if either checker's flag is set after its checks.
            if (failsafeChecker.instrumented.get() || surefireChecker.instrumented.get()) {
                updatedPomList.add(pomFile);
            }
        }
    }

    // Falls back to ./pom.xml when no parent pom path is given and that file exists.
    private String getParentPomPath(String parentPomPaths) {
        // Null and "" are treated the same. A non-empty value is returned unchanged.
        if (StringUtils.isEmpty(parentPomPaths)) {
            // This is resolved against the JVM working directory. If the file is absent, the empty
            // or null input is returned as is.
            Path path = Paths.get("./pom.xml");
            if (Files.exists(path)) {
                parentPomPaths = path.toString();
            }
        }
        return parentPomPaths;
    }

    /**
     * Get the singleton instance of the processor class.
     * 
     * @return the singleton instance of the processor.
     */
    public static MavenInstrumentationProcessor getInstance() {
        // The instance is created on the first call and reused afterwards.
        if (INSTANCE == null) {
            INSTANCE = new MavenInstrumentationProcessor();
        }
        return INSTANCE;
    }

}
