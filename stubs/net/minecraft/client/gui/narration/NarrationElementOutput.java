// Stand-in for Minecraft's narration sink: widgets add the text a screen reader would announce.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);
}
