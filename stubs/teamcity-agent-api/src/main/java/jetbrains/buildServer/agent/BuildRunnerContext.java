// Stand-in for TeamCity's agent API type, holding only the members this project calls. TeamCity
// itself is not rebuilt.
package jetbrains.buildServer.agent;

import java.io.File;

public interface BuildRunnerContext {
    File getWorkingDirectory();
}
