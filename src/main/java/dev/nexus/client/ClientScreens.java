/*
 * Delivers crafting payloads to the screen currently shown, after checking its type. A payload
 * that arrives while a different screen, or none, is open is dropped. The one exception is a
 * submit result, which falls back to an overlay message.
 */
package dev.nexus.client;

import dev.nexus.client.screen.CraftPlanScreen;
import dev.nexus.client.screen.CraftingStatusScreen;
import dev.nexus.net.CraftPlanPayload;
import dev.nexus.net.CraftSubmitResultPayload;
import dev.nexus.net.JobsPayload;

import net.minecraft.client.Minecraft;

/**
 * Hands craft plans, submit results and job lists to the matching open screen.
 */
public final class ClientScreens {

    private ClientScreens() {}

    public static void showPlan(CraftPlanPayload p) {
        if (Minecraft.getInstance().screen instanceof CraftPlanScreen s) {
            s.setPlan(p);
        }
    }

    public static void onSubmitResult(CraftSubmitResultPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof CraftPlanScreen s) {
            s.onResult(p);
        } else if (mc.player != null) {
            // With no plan screen to report to, the result text is shown as an overlay message so
            // the player still sees it.
            mc.player.sendOverlayMessage(p.message());
        }
    }

    public static void onJobs(JobsPayload p) {
        // The wildcard type matches a CraftingStatusScreen of any menu type.
        if (Minecraft.getInstance().screen instanceof CraftingStatusScreen<?> s) {
            s.setJobs(p.jobs());
        }
    }
}
