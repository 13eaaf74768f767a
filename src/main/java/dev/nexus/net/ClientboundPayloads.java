/*
 * Builds the crafting plan, submit result and job list payloads and sends each to one player;
 * sendPlan trims the plan to the payload's shape before sending.
 */
package dev.nexus.net;

import dev.nexus.core.crafting.CraftingPlan;
import dev.nexus.core.crafting.JobSummary;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-to-client senders for the crafting/jobs payloads. */
public final class ClientboundPayloads {

    /** Cap on the plan's raw-line list sent to the client. */
    private static final int MAX_PLAN_LINES = 512;

    private ClientboundPayloads() {}

    /** Narrows a planner {@link CraftingPlan} to the fixed payload shape (capping its raw lines). */
    public static void sendPlan(ServerPlayer player, CraftingPlan plan) {
        // A plan with 700 lines is cut to its first 512; the subList is only a view, so
        // List.copyOf below snapshots it into an immutable list.
        List<CraftingPlan.Line> lines = plan.lines();
        if (lines.size() > MAX_PLAN_LINES) {
            lines = lines.subList(0, MAX_PLAN_LINES);
        }
        // The empty array means no extra payloads go out alongside this one.
        PacketDistributor.sendToPlayer(player, new CraftPlanPayload(
                plan.target(), plan.amount(), plan.success(), plan.tooComplex(),
                plan.totalCrafts(), List.copyOf(lines), plan.external(), plan.tree()),
                new CustomPacketPayload[0]);
    }

    /**
     * started and message are wrapped as given into one CraftSubmitResultPayload sent to this
     * player only.
     */
    public static void sendSubmitResult(ServerPlayer player, boolean started, Component message) {
        PacketDistributor.sendToPlayer(player, new CraftSubmitResultPayload(started, message),
                new CustomPacketPayload[0]);
    }

    public static void sendJobs(ServerPlayer player, List<JobSummary> jobs) {
        PacketDistributor.sendToPlayer(player, new JobsPayload(jobs), new CustomPacketPayload[0]);
    }
}
