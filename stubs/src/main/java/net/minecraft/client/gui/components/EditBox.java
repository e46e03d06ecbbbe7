// Stand-in for Minecraft's EditBox (written from the mod's calls; not the real implementation).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private int displayPos;
    private boolean bordered = true;
    private boolean editable = true;
    private boolean textShadow = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private Component hint;
    private String suggestion;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component hint) {
        super(x, y, width, height, hint);
        this.font = font;
        this.hint = hint;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        // There is no input filter here, unlike the real box, which refuses a value its filter
        // rejects.
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        onValueChange();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange();
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    public void setTextShadow(boolean shadow) {
        this.textShadow = shadow;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        displayPos = Math.min(displayPos, value.length());
        if (cursorPos < displayPos) {
            displayPos = cursorPos;
        }
        while (displayPos < cursorPos && font.width(value.substring(displayPos, cursorPos)) > innerWidth()) {
            displayPos++;
        }
    }

    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) {
            highlightPos = cursorPos;
        }
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    /** Replaces the selection (or inserts at the cursor) with text, within the maximum length. */
    public void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= 32 && c != 127 && c != '\u00a7') {
                allowed.append(c);
            }
        }
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String inserted = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        value = value.substring(0, start) + inserted + value.substring(end);
        moveCursorTo(start + inserted.length(), false);
        onValueChange();
    }

    private void deleteChars(int direction) {
        if (cursorPos != highlightPos) {
            insertText("");
            return;
        }
        int other = Math.max(0, Math.min(value.length(), cursorPos + direction));
        if (other == cursorPos) {
            return;
        }
        int start = Math.min(other, cursorPos);
        value = value.substring(0, start) + value.substring(Math.max(other, cursorPos));
        moveCursorTo(start, false);
        onValueChange();
    }

    private boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    @Override
    public boolean charTyped(char character) {
        if (!canConsumeInput() || character < 32 || character == 127 || character == '\u00a7') {
            return false;
        }
        insertText(String.valueOf(character));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !isFocused()) {
            return false;
        }
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (editable) {
                    deleteChars(-1);
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (editable) {
                    deleteChars(1);
                }
            }
            // Left and Right always clear the selection; shift-selection, Ctrl word moves,
            // select-all and the clipboard keys of the real box are not handled here.
            case GLFW.GLFW_KEY_LEFT -> moveCursorTo(cursorPos - 1, false);
            case GLFW.GLFW_KEY_RIGHT -> moveCursorTo(cursorPos + 1, false);
            case GLFW.GLFW_KEY_HOME -> moveCursorToStart(false);
            case GLFW.GLFW_KEY_END -> moveCursorToEnd(false);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int offset = (int) event.x() - textX();
        String shown = value.substring(Math.min(displayPos, value.length()));
        // A click always collapses the selection, whereas the real box extends it when Shift is
        // held.
        moveCursorTo(displayPos + font.plainSubstrByWidth(shown, Math.max(0, offset)).length(), false);
    }

    @Override
    public boolean canTakeFocus() {
        return isActive();
    }

    private int innerWidth() {
        return bordered ? width - 8 : width;
    }

    private int textX() {
        return bordered ? getX() + 4 : getX();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            graphics.fill(getX() - 1, getY() - 1, getRight() + 1, getBottom() + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF000000);
        }
        int color = editable ? textColor : textColorUneditable;
        int y = bordered ? getY() + (height - 8) / 2 : getY();
        // Neither cursor nor selection highlight is drawn, unlike the real box, so the visible
        // text is recorded as one entry.
        String shown = font.plainSubstrByWidth(value.substring(Math.min(displayPos, value.length())), innerWidth());
        if (!shown.isEmpty()) {
            graphics.text(font, shown, textX(), y, color, textShadow);
        }
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, textX(), y, color, textShadow);
        }
        boolean cursorAtEnd = cursorPos >= value.length() && value.length() < maxLength;
        if (cursorAtEnd && suggestion != null) {
            graphics.text(font, suggestion, textX() + font.width(shown), y, 0xFF808080, textShadow);
        }
    }

    /**
     * This adds nothing, whereas the real box narrates its value as the title.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
