// Stand-in for the Ixmevo Agent, which is outside code: it only reports that a JVM loaded it.
package io.ixmevo.agent;

public class AgentStandIn {
    public static void premain(final String options) {
        System.out.println("Ixmevo Agent stand-in loaded with options: " + options);
    }
}
