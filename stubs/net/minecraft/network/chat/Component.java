// Stand-in for Minecraft's chat component: literal/translatable text with a style and appended siblings.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return MutableComponent.literalOf(text);
    }

    /** Text looked up by key in the en_us lang files; %s / %1$s take the arguments (components resolved too). */
    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.translatableOf(key, args);
    }

    static MutableComponent empty() {
        return MutableComponent.literalOf("");
    }

    /** The plain text: own contents (translated and formatted) followed by the siblings' text. */
    String getString();

    Style getStyle();

    /** A mutable copy with the same contents, style and siblings; changing it leaves this one untouched. */
    MutableComponent copy();
}
