// Stand-in for Minecraft's ModelState: only what nexus_systems calls (plain).
package net.minecraft.client.renderer.block.dispatch;

import com.mojang.math.Transformation;

public interface ModelState {
    Transformation transformation();
}
