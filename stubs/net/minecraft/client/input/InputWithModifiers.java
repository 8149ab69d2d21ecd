// Stand-in for Minecraft's input-with-modifiers type: a key or mouse press carrying the shift/ctrl/alt bits.
package net.minecraft.client.input;

public interface InputWithModifiers {
    /** Bit 1 shift, bit 2 control, bit 4 alt. */
    int modifiers();
}
