// Stand-in for Minecraft's ListTag: an ordered list of tags.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    ListTag(List<Tag> list) {
        this.list = list;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag t : list) copy.add(t.copy());
        return new ListTag(copy);
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public String toString() {
        // Prints with ", " between elements; Minecraft's SNBT form puts no space after commas.
        return list.toString();
    }
}
