// Stand-in for Minecraft's ComponentSerialization: components as {text|translate, fallback, with, style keys, extra},
// over any DynamicOps (a plain string reads as literal text), and over the wire as NBT.
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
    private ComponentSerialization() {
    }

    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).map(c -> Pair.of(c, ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            // Every component is written as a map here, even plain unstyled text; Minecraft writes
            // such a component as a bare string.
            return write(input, ops).flatMap(t -> prefix.equals(ops.empty()) ? DataResult.success(t)
                    : DataResult.error(() -> "Component must be encoded on its own"));
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);
    /**
     * This is the same codec as STREAM_CODEC in this stub; Minecraft's trusted codec skips the NBT
     * size limit.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;

    private static <T> DataResult<T> write(Component c, DynamicOps<T> ops) {
        RecordBuilder<T> b = ops.mapBuilder();
        ComponentContents contents = c.getContents();
        if (contents instanceof TranslatableContents t) {
            b.add("translate", ops.createString(t.getKey()));
            if (t.getFallback() != null) b.add("fallback", ops.createString(t.getFallback()));
            if (t.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object arg : t.getArgs()) {
                    if (arg instanceof Component ac) {
                        DataResult<T> r = write(ac, ops);
                        if (r.isError()) return r;
                        args.add(r.getOrThrow());
                    } else if (arg instanceof Integer i) {
                        args.add(ops.createInt(i));
                    } else if (arg instanceof Long l) {
                        args.add(ops.createLong(l));
                    } else if (arg instanceof Number n) {
                        args.add(ops.createDouble(n.doubleValue()));
                    } else if (arg instanceof Boolean z) {
                        args.add(ops.createBoolean(z));
                    } else {
                        args.add(ops.createString(String.valueOf(arg)));
                    }
                }
                b.add("with", ops.createList(args.stream()));
            }
        } else if (contents instanceof PlainTextContents p) {
            b.add("text", ops.createString(p.text()));
        } else {
            // Other contents are flattened to literal text here; Minecraft writes each contents
            // type in its own form.
            b.add("text", ops.createString(c.getString()));
        }
        Style s = c.getStyle();
        if (s.getColor() != null) b.add("color", ops.createString(s.getColor().serialize()));
        if (s.boldValue() != null) b.add("bold", ops.createBoolean(s.boldValue()));
        if (s.italicValue() != null) b.add("italic", ops.createBoolean(s.italicValue()));
        if (s.underlinedValue() != null) b.add("underlined", ops.createBoolean(s.underlinedValue()));
        if (s.getInsertion() != null) b.add("insertion", ops.createString(s.getInsertion()));
        if (!c.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sibling : c.getSiblings()) {
                DataResult<T> r = write(sibling, ops);
                if (r.isError()) return r;
                extra.add(r.getOrThrow());
            }
            b.add("extra", ops.createList(extra.stream()));
        }
        return b.build(ops.empty());
    }

    private static <T> DataResult<Component> read(DynamicOps<T> ops, T input) {
        DataResult<String> plain = ops.getStringValue(input);
        if (plain.isSuccess()) return DataResult.success(Component.literal(plain.getOrThrow()));
        DataResult<Stream<T>> list = ops.getStream(input);
        if (list.isSuccess()) {
            List<T> items = list.getOrThrow().toList();
            if (items.isEmpty()) return DataResult.error(() -> "Empty component list");
            DataResult<Component> first = read(ops, items.get(0));
            if (first.isError()) return first;
            MutableComponent out = first.getOrThrow().copy();
            for (int i = 1; i < items.size(); i++) {
                DataResult<Component> r = read(ops, items.get(i));
                if (r.isError()) return r;
                out.append(r.getOrThrow());
            }
            return DataResult.success(out);
        }
        DataResult<MapLike<T>> map = ops.getMap(input);
        if (map.isError()) return DataResult.error(() -> "Not a component: " + input);
        MapLike<T> m = map.getOrThrow();
        MutableComponent out;
        T translate = m.get("translate");
        if (translate != null) {
            String key = ops.getStringValue(translate).result().orElse("");
            String fallback = m.get("fallback") == null ? null : ops.getStringValue(m.get("fallback")).result().orElse(null);
            List<Object> args = new ArrayList<>();
            if (m.get("with") != null) {
                for (T arg : ops.getStream(m.get("with")).result().orElse(Stream.empty()).toList()) {
                    Optional<Number> n = ops.getNumberValue(arg).result();
                    Optional<String> str = ops.getStringValue(arg).result();
                    if (str.isPresent()) args.add(str.get());
                    else if (n.isPresent()) args.add(n.get());
                    else {
                        DataResult<Component> r = read(ops, arg);
                        if (r.isError()) return r;
                        args.add(r.getOrThrow());
                    }
                }
            }
            out = MutableComponent.create(new TranslatableContents(key, fallback, args.toArray()));
        } else {
            T text = m.get("text");
            // A map without translate always reads as literal text here, empty if text is missing;
            // Minecraft also decodes keybind, score, selector and nbt contents.
            out = Component.literal(text == null ? "" : ops.getStringValue(text).result().orElse(""));
        }
        Style style = Style.EMPTY;
        // A malformed style value leaves that property unset here rather than failing the decode
        // as Minecraft does.
        if (m.get("color") != null) style = style.withColor(ops.getStringValue(m.get("color")).result().map(TextColor::parse).orElse(null));
        if (m.get("bold") != null) style = style.withBold(ops.getBooleanValue(m.get("bold")).result().orElse(null));
        if (m.get("italic") != null) style = style.withItalic(ops.getBooleanValue(m.get("italic")).result().orElse(null));
        if (m.get("underlined") != null) style = style.withUnderlined(ops.getBooleanValue(m.get("underlined")).result().orElse(null));
        if (m.get("insertion") != null) style = style.withInsertion(ops.getStringValue(m.get("insertion")).result().orElse(null));
        out.setStyle(style);
        if (m.get("extra") != null) {
            for (T e : ops.getStream(m.get("extra")).result().orElse(Stream.empty()).toList()) {
                DataResult<Component> r = read(ops, e);
                if (r.isError()) return r;
                out.append(r.getOrThrow());
            }
        }
        return DataResult.success(out);
    }
}
