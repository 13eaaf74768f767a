/*
 * Holds the live record of one autocrafting job, built from a resolved CraftingPlan by fromPlan
 * and tracked through its tasks, counters, in-flight count and State. Progress comes from the
 * tasks: each Task's remaining falls toward zero as crafts are dispatched, and totalCrafts,
 * doneCrafts and allDispatched sum or scan that list. save writes every field except
 * linkedOrderedAt to NBT through registry-aware codecs. load rebuilds a job from such a tag and
 * forces CANCELLING whenever the target, buffer or any task pattern cannot be decoded.
 */
package dev.nexus.core.crafting;

import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * A running autocrafting job. The extracted items are held in {@link #buffer};
 * {@link #awaiting} records what is still owed per item, and {@link #tasks}
 * counts down the crafter dispatches that produce those items.
 */
public final class CraftingJob {
	/**
	 * Lifecycle phase; load falls back to CANCELLING for a saved name it cannot match.
	 */
	public enum State {
		RUNNING,
		COMPLETING,
		CANCELLING
	}

	/**
	 * One distinct pattern of the plan with its craft count; total stays fixed so progress is
	 * total minus remaining.
	 */
	public static final class Task {
		public final EncodedPattern pattern;
		/** Crafts requested in total. */
		public final long total;
		/** Crafts not yet dispatched. */
		public long remaining;

		Task(EncodedPattern pattern, long total, long remaining) {
			this.pattern = pattern;
			this.total = total;
			this.remaining = remaining;
		}
	}

	public final UUID id;
	public final ItemKey target;
	public final long amount;
	/** Who started it; null if nobody is recorded. */
	@Nullable
	public final UUID requester;
	/** Items held by the job. */
	public final KeyCounter buffer;
	public final List<Task> tasks;
	public final KeyCounter awaiting;
	/** Items served from linked networks. */
	public final KeyCounter fromLinked;
	/** Items delivered so far, per key. */
	public final KeyCounter received;

	/** Game time the job was created. */
	public final long createdAt;
	/** Not persisted; starts at {@link Long#MIN_VALUE}. */
	public long linkedOrderedAt = Long.MIN_VALUE;
	public int inflight;
	public State state;

	public CraftingJob(UUID id, ItemKey target, long amount, @Nullable UUID requester,
					   KeyCounter buffer, List<Task> tasks, KeyCounter awaiting,
					   KeyCounter fromLinked, KeyCounter received, long createdAt,
					   int inflight, State state) {
		this.id = id;
		this.target = target;
		this.amount = amount;
		this.requester = requester;
		this.buffer = buffer;
		this.tasks = tasks;
		this.awaiting = awaiting;
		this.fromLinked = fromLinked;
		this.received = received;
		this.createdAt = createdAt;
		this.inflight = inflight;
		this.state = state;
	}

	/**
	 * Turns each plan step into a Task with remaining equal to total, so nothing counts as
	 * dispatched yet; the job gets a fresh random id, starts RUNNING with zero in flight, and uses
	 * the caller's extracted counter as its buffer.
	 */
	public static CraftingJob fromPlan(CraftingPlan plan, @Nullable UUID requester, KeyCounter extracted, long gameTime) {
		List<Task> tasks = new ArrayList<>();
		for (Map.Entry<PatternDetails, Long> step : plan.steps().entrySet())
			tasks.add(new Task(step.getKey().encoded(), step.getValue(), step.getValue()));
		return new CraftingJob(UUID.randomUUID(), plan.target(), plan.amount(), requester,
			extracted, tasks, new KeyCounter(), plan.fromLinked().copy(),
			new KeyCounter(), gameTime, 0, State.RUNNING);
	}

	/** Total crafter dispatches the job comprises. */
	public long totalCrafts() {
		long sum = 0;
		for (Task t : tasks) sum += t.total;
		return sum;
	}

	/** Dispatches already handed to crafters. */
	public long doneCrafts() {
		// For example, tasks with total 5 and remaining 2, and total 3 and remaining 3, give 3
		// done out of a totalCrafts of 8.
		long sum = 0;
		for (Task t : tasks) sum += t.total - t.remaining;
		return sum;
	}

	/**
	 * Also true for an empty task list, since no task has remaining above zero.
	 */
	public boolean allDispatched() {
		for (Task t : tasks)
			if (t.remaining > 0) return false;
		return true;
	}

	public CompoundTag save(HolderLookup.Provider registries) {
		RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		CompoundTag tag = new CompoundTag();
		tag.store("id", UUIDUtil.CODEC, id);
		// A value the codec fails to encode is left out of the tag rather than failing the save,
		// and load then finds that key absent.
		ItemKey.CODEC.encodeStart(ops, target).result().ifPresent(t -> tag.put("target", t));
		tag.putLong("amount", amount);
		if (requester != null)
			tag.store("requester", UUIDUtil.CODEC, requester);
		KeyCounter.CODEC.encodeStart(ops, buffer).result().ifPresent(t -> tag.put("buffer", t));
		KeyCounter.CODEC.encodeStart(ops, awaiting).result().ifPresent(t -> tag.put("awaiting", t));
		KeyCounter.CODEC.encodeStart(ops, fromLinked).result().ifPresent(t -> tag.put("fromLinked", t));
		KeyCounter.CODEC.encodeStart(ops, received).result().ifPresent(t -> tag.put("received", t));
		tag.putLong("createdAt", createdAt);
		ListTag taskList = new ListTag();
		for (Task task : tasks) {
			CompoundTag t = new CompoundTag();
			EncodedPattern.CODEC.encodeStart(ops, task.pattern).result().ifPresent(p -> t.put("pattern", p));
			t.putLong("total", task.total);
			t.putLong("remaining", task.remaining);
			taskList.add(t);
		}
		tag.put("tasks", taskList);
		tag.putInt("inflight", inflight);
		// Stored by enum name, so renaming a State constant makes older saves load as CANCELLING.
		tag.putString("state", state.name());
		return tag;
	}

	@Nullable
	public static CraftingJob load(CompoundTag tag, HolderLookup.Provider registries) {
		RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		ItemKey target = ItemKey.CODEC.parse(ops, tag.get("target")).result().orElse(null);
		boolean damaged = target == null;
		
		// An unreadable target is replaced by the barrier item so a job can still be built, and
		// damaged already forces cancellation.
		if (target == null)
			target = ItemKey.of(Items.BARRIER);
			
		KeyCounter buffer = KeyCounter.CODEC.parse(ops, tag.get("buffer")).result().orElse(null);
		if (buffer == null) {
			buffer = new KeyCounter();
			damaged = true;
		}
		// Unlike buffer, an unreadable awaiting, fromLinked or received counter falls back to
		// empty without marking the record damaged.
		KeyCounter awaiting = KeyCounter.CODEC.parse(ops, tag.get("awaiting")).result().orElse(new KeyCounter());
		KeyCounter fromLinked = tag.contains("fromLinked")
			? KeyCounter.CODEC.parse(ops, tag.get("fromLinked")).result().orElse(new KeyCounter())
			: new KeyCounter();
		KeyCounter received = tag.contains("received")
			? KeyCounter.CODEC.parse(ops, tag.get("received")).result().orElse(new KeyCounter())
			: new KeyCounter();
		List<Task> tasks = new ArrayList<>();
		// A missing tasks list yields no tasks; a task whose pattern fails to decode is dropped
		// and marks the record damaged, while a missing total or remaining reads as zero.
		for (Tag t : tag.getListOrEmpty("tasks")) {
			CompoundTag c = (CompoundTag) t;
			EncodedPattern pattern = EncodedPattern.CODEC.parse(ops, c.get("pattern")).result().orElse(null);
			if (pattern == null) {
				damaged = true;
				continue;
			}
			tasks.add(new Task(pattern, c.getLongOr("total", 0), c.getLongOr("remaining", 0)));
		}
		State state;
		try {
			// A name that matches no constant, including the fallback used when the key is absent,
			// throws IllegalArgumentException and is mapped to CANCELLING.
			state = State.valueOf(tag.getStringOr("state", ""));
		} catch (IllegalArgumentException ex) {
			state = State.CANCELLING;
		}
		// A damaged record must be unwound rather than resumed.
		if (damaged) state = State.CANCELLING;
		return new CraftingJob(tag.read("id", UUIDUtil.CODEC).orElse(null), target, tag.getLongOr("amount", 0),
			tag.read("requester", UUIDUtil.CODEC).isPresent() ? tag.read("requester", UUIDUtil.CODEC).orElse(null) : null,
			buffer, tasks, awaiting, fromLinked, received, tag.getLongOr("createdAt", 0), tag.getIntOr("inflight", 0), state);
	}
}
