/*
 * Persists a reference to one crafting job as a tag holding its processor's block position and job
 * id, and reads it back.
 */
package dev.nexus.core.crafting;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;

/** Reference to one crafting job: its CPU's position and the job id. */
public record JobRef(BlockPos cpuPos, UUID jobId) {

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // These keys must match the ones load reads.
        tag.store("cpu", BlockPos.CODEC, this.cpuPos);
        tag.store("job", UUIDUtil.CODEC, this.jobId);
        return tag;
    }

    public static JobRef load(CompoundTag tag) {
        // A missing position loads as BlockPos.ZERO and a missing id as null, so callers must
        // handle a null jobId.
        return new JobRef(tag.read("cpu", BlockPos.CODEC).orElse(BlockPos.ZERO), tag.read("job", UUIDUtil.CODEC).orElse(null));
    }
}
