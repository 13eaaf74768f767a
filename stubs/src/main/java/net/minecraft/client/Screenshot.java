// Stand-in for Minecraft's Screenshot: only what nexus_systems calls (plain: nothing is drawn, so no file is written;
// the names asked for are kept and reported to the caller).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    private static final List<String> TAKEN = new ArrayList<>();

    private Screenshot() {}

    /** Host: the file names of the screenshots taken so far, in order. */
    public static List<String> taken() {
        return TAKEN;
    }

    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale,
            Consumer<Component> messageConsumer) {
        TAKEN.add(name);
        messageConsumer.accept(Component.literal("Screenshot " + name + " (not written: nothing is drawn)"));
    }
}
