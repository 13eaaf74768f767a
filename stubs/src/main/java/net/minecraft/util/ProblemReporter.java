// Stand-in for Minecraft's ProblemReporter: where read/write problems go; DISCARDING drops them.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override
        public ProblemReporter forChild(String child) {
            return this;
        }

        @Override
        public void report(String problem) {
        }
    };

    ProblemReporter forChild(String child);

    void report(String problem);
}
