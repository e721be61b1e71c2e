package io.ixmevo.plugin.maven.test.instrumentation.checker;

import io.ixmevo.plugin.maven.test.instrumentation.model.AgentParameter;

import java.util.List;

/**
 * The processor calls checkProfiles and then checkPom for each module pom. Both receive
 * noParentPom as the negation of whether a parent pom path was found.
 */
public interface Checker {

    /**
     * This method is used for checking the profiles of a pom file for a specific test plugin (Surefire, Failsafe
     * etc.).
     *
     * @param agentPath          the path of the Ixmevo Agent
     * @param agentParameterList the additional parameters that will be passed to the JVM when
     *                           driving the Ixmevo Agent
     * @param pomFilePath        the pom file path
     * @param noParentPom        a boolean flag whether there is no parent pom.
     */
    void checkProfiles(String agentPath, List<AgentParameter> agentParameterList, String pomFilePath, Boolean noParentPom);

    /**
     * This method is used for checking the content of a pom file for a specific test plugin (Surefire, Failsafe etc.)
     *
     * @param agentPath          the path of the Ixmevo Agent
     * @param agentParameterList the additional parameters that will be passed to the JVM when
     *                           driving the Ixmevo Agent
     * @param pomFilePath        the pom file path
     * @param noParentPom        a boolean flag whether there is no parent pom.
     */
    void checkPom(String agentPath, List<AgentParameter> agentParameterList, String pomFilePath, Boolean noParentPom);
}
