// Stand-in for Minecraft's resource identifier: "namespace:path" with the vanilla character rules.
package net.minecraft.resources;

public final class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        if (namespace.isEmpty() || !namespace.chars().allMatch(c -> allowed(c, false))) {
            // Throws IllegalArgumentException where Minecraft throws its own exception type, which
            // is not an IllegalArgumentException.
            throw new IllegalArgumentException("Invalid identifier namespace: " + namespace + ":" + path);
        }
        if (!path.chars().allMatch(c -> allowed(c, true))) {
            throw new IllegalArgumentException("Invalid identifier path: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    private static boolean allowed(int c, boolean slash) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || slash && c == '/';
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** "ns:path", or just "path" for the minecraft namespace. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        // A leading colon gives an empty namespace, which fails here; Minecraft reads ":path" as
        // minecraft:path.
        return colon < 0 ? new Identifier("minecraft", text) : new Identifier(text.substring(0, colon), text.substring(colon + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier id && id.namespace.equals(namespace) && id.path.equals(path);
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
