// Stand-in for Minecraft's ProblemReporter: where read/write problems go; DISCARDING drops them.
package net.minecraft.util;

@FunctionalInterface
public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {
    };

    void report(String problem);
}
