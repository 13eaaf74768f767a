// Stand-in for Minecraft's Identifier (namespace:path id): only what nexus_systems calls.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(Identifier::read, Identifier::toString);
    public static final StreamCodec<ByteBuf, Identifier> STREAM_CODEC = ByteBufCodecs.STRING_UTF8.map(Identifier::parse, Identifier::toString);

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path)) {
            // An invalid namespace or path throws IllegalArgumentException in this stub, unlike
            // Minecraft, which throws its own identifier exception type; tryParse and read
            // therefore catch only IllegalArgumentException here.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier(DEFAULT_NAMESPACE, path);
    }

    public static Identifier parse(String id) {
        int i = id.indexOf(':');
        return i < 0 ? new Identifier(DEFAULT_NAMESPACE, id)
                : new Identifier(i == 0 ? DEFAULT_NAMESPACE : id.substring(0, i), id.substring(i + 1));
    }

    public static Identifier tryParse(String id) {
        try {
            return parse(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static DataResult<Identifier> read(String id) {
        Identifier r = tryParse(id);
        return r != null ? DataResult.success(r) : DataResult.error(() -> "Not a valid identifier: " + id);
    }

    private static boolean validNamespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return !s.isEmpty();
    }

    private static boolean validPath(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int compareTo(Identifier o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
