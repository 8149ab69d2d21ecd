// Stand-in for Minecraft's single-line text field: focus by click, typed characters, Backspace, max length, responder, hint and display formatter.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    /** Turns the visible text (starting at firstCharacter of the value) into what is displayed. */
    public interface TextFormatter {
        FormattedCharSequence format(String visible, int firstCharacter);
    }

    private static final int KEY_BACKSPACE = 259;

    private final Font font;
    private final List<TextFormatter> formatters = new ArrayList<>();
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        // Here the responder runs only when the value changes, while Minecraft calls it on every
        // setValue.
        if (!next.equals(value)) {
            value = next;
            if (responder != null) {
                responder.accept(value);
            }
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value.substring(0, maxLength));
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void addFormatter(TextFormatter formatter) {
        formatters.add(formatter);
    }

    private boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    @Override
    public boolean charTyped(char character) {
        if (!canConsumeInput()) {
            return false;
        }
        // Characters are always appended at the end, while Minecraft inserts at the cursor and
        // replaces any selection.
        if (character >= ' ' && character != 127 && character != '§' && value.length() < maxLength) {
            setValue(value + character);
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Backspace is handled, while Minecraft's field also handles arrows, Delete, Home,
        // End and Ctrl shortcuts.
        if (!canConsumeInput() || event.key() != KEY_BACKSPACE) {
            return false;
        }
        if (!value.isEmpty()) {
            setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        }
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX() - 1, getY() - 1, getX() + getWidth() + 1, getY() + getHeight() + 1,
                isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF000000);
        int textY = getY() + (getHeight() - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, font.plainSubstrByWidth(hint.getString(), getWidth() - 8), getX() + 4, textY, 0xFF707070, true);
            return;
        }
        String shown = value;
        for (TextFormatter formatter : formatters) {
            // Formatters always get 0 and the start of the text, since no cursor or scroll
            // position is kept; Minecraft scrolls to follow the cursor and draws it.
            shown = formatter.format(shown, 0).text();
        }
        graphics.text(font, font.plainSubstrByWidth(shown, getWidth() - 8), getX() + 4, textY,
                editable ? 0xFFE0E0E0 : 0xFF707070, true);
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
