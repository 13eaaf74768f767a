// Stand-in for Minecraft's TestData: a test's environment, structure, timeout, setup ticks and whether it is required.
package net.minecraft.gametest.framework;

import net.minecraft.resources.Identifier;

public record TestData<EnvironmentType>(EnvironmentType environment, Identifier structure, int maxTicks,
                                        int setupTicks, boolean required) {
}
