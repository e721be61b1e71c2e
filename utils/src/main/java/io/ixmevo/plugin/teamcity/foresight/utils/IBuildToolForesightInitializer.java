/*
 * Declares one void method that receives a TeamCity build runner context together with an API key
 * string.
 */
package io.ixmevo.plugin.teamcity.foresight.utils;

import jetbrains.buildServer.agent.BuildRunnerContext;

public interface IBuildToolForesightInitializer {
	public void initialize(BuildRunnerContext runner, String apiKey);
}
