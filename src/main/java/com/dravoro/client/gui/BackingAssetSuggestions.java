/*
 * Drives an autocomplete dropdown under an EditBox that suggests item registry ids, such as
 * "minecraft:stone". The host feeds it rendering, key and mouse events. The render, key, wheel and
 * click handlers each call update() first, which refilters and reranks the static item list only
 * when the trimmed, lower-cased query changes, and refreshes the inline ghost suffix. The selected
 * index and scroll offset are shared by rendering, keyboard and mouse code, and the scroll offset
 * is kept within 0..maxScroll. Picking a value writes it into the field, sets focus, clears state
 * for final picks, and then runs the callback.
 */
package com.dravoro.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.lwjgl.glfw.GLFW;

/**
 * Each handler returns true when it consumed the event; the host should stop routing the event to
 * other widgets in that case.
 */
final class BackingAssetSuggestions {
    private static final int FIELD_BOX_SIDE_PADDING = 2;
    private static final int ROW_HEIGHT = 18;
    private static final int VISIBLE_ROWS = 5;
    private static final int ICON_SIZE = 16;
    private static final int SCROLLBAR_WIDTH = 3;
    private static final int DROPDOWN_FILL = 0xFF171815;
    private static final int DROPDOWN_ROW_FILL = 0xFF20221D;
    private static final int DROPDOWN_ROW_HOVER = 0xFF665532;
    private static final int DROPDOWN_BORDER = 0xFF8A7A58;
    private static final int DROPDOWN_TEXT = 0xFFF4F0E2;
    private static final int DROPDOWN_MUTED = 0xFFA49B89;
    /**
     * Built once at class initialisation from the item registry as it is then, sorted by full id
     * and immutable.
     */
    private static final List<ItemSuggestion> ALL_ITEMS = loadItemSuggestions();
    /**
     * Must stay declared after ALL_ITEMS: loadNamespaces reads ALL_ITEMS during static
     * initialisation, and swapping the order would leave it null at that point.
     */
    private static final List<String> ALL_NAMESPACES = loadNamespaces();

    private final EditBox field;
    private final Runnable valueAppliedCallback;
    private final Scope scope;

    private List<ItemSuggestion> suggestions = List.of();
    /**
     * Null forces the first update() after focus to collect suggestions, even for an empty query.
     */
    private String lastQuery = null;
    /**
     * -1 means no row is selected; otherwise it indexes suggestions.
     */
    private int selectedIndex = -1;
    /**
     * Index of the suggestion drawn in the top row; stays within 0..maxScroll().
     */
    private int scrollOffset = 0;
    private boolean draggingScrollbar = false;
    /**
     * Distance in pixels from the thumb top to where it was grabbed, so the thumb does not jump
     * while dragging.
     */
    private int scrollbarDragOffset = 0;

    BackingAssetSuggestions(EditBox field, Runnable valueAppliedCallback) {
        this(field, valueAppliedCallback, Scope.ALL_ITEMS);
    }

    BackingAssetSuggestions(EditBox field, Runnable valueAppliedCallback, Scope scope) {
        this.field = field;
        this.valueAppliedCallback = valueAppliedCallback;
        // A null scope falls back to all items.
        this.scope = scope == null ? Scope.ALL_ITEMS : scope;
    }

    void update() {
        // When the field is hidden, inactive or unfocused, all state is reset, including the drag
        // flag, so a stale drag cannot keep scrolling.
        if (!canShowSuggestions()) {
            this.suggestions = List.of();
            this.lastQuery = null;
            this.selectedIndex = -1;
            this.scrollOffset = 0;
            this.field.setSuggestion(null);
            this.draggingScrollbar = false;
            return;
        }

        String query = query();
        // Filtering and sorting run only when the normalized query changes; a new query resets the
        // selection to the first row and scrolls to the top.
        if (!query.equals(this.lastQuery)) {
            this.suggestions = collectSuggestions(query);
            this.lastQuery = query;
            this.selectedIndex = this.suggestions.isEmpty() ? -1 : 0;
            this.scrollOffset = 0;
        }

        // The suffix is recomputed on every call because the cursor can move away from the end
        // without the query changing.
        this.field.setSuggestion(completionSuffix(query));
    }

    void extract(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
        extract(graphics, font, mouseX, mouseY, 0, 0);
    }

    /**
     * originX/originY shift only the drawn position; hover testing still uses absolute field
     * coordinates, so mouseX/mouseY must be absolute.
     */
    void extract(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, int originX, int originY) {
        update();
        if (!isDropdownVisible()) {
            return;
        }

        graphics.nextStratum();
        int visibleRows = visibleRowCount();
        int left = dropdownLeft() - originX;
        int top = dropdownTop() - originY;
        int width = dropdownWidth();
        // Height shrinks to fit short lists: 3 suggestions give 54 px, and 12 give the 5-row
        // maximum of 90 px.
        int height = visibleRows * ROW_HEIGHT;
        int right = left + width;
        int bottom = top + height;

        graphics.fill(left, top, right, bottom, DROPDOWN_FILL);
        graphics.outline(left, top, width, height, DROPDOWN_BORDER);

        for (int row = 0; row < visibleRows; row++) {
            int suggestionIndex = this.scrollOffset + row;
            if (suggestionIndex >= this.suggestions.size()) {
                break;
            }
            ItemSuggestion suggestion = this.suggestions.get(suggestionIndex);
            int rowTop = top + row * ROW_HEIGHT;
            boolean hovered = isMouseOverRow(mouseX, mouseY, row);
            boolean selected = suggestionIndex == this.selectedIndex;
            // Selected and hovered rows share one highlight, so the keyboard selection and the
            // mouse row can both be lit at once.
            int fillColor = selected || hovered ? DROPDOWN_ROW_HOVER : DROPDOWN_ROW_FILL;
            int textColor = selected || hovered ? 0xFFFFF3C4 : DROPDOWN_TEXT;

            // Inset by 1 px on the left, right and top so the outline drawn above stays visible
            // between rows.
            graphics.fill(left + 1, rowTop + 1, right - 1, rowTop + ROW_HEIGHT, fillColor);
            graphics.item(new ItemStack(suggestion.item()), left + 3, rowTop + 1);
            // The text budget subtracts the icon, 12 px of spacing and the scrollbar reserve; a
            // 160 px dropdown with a scrollbar leaves 160 - 16 - 12 - 8 = 124 px.
            graphics.text(
                    font,
                    Component.literal(trimToWidth(font, suggestion.itemId(), width - ICON_SIZE - 12 - scrollbarReserve())),
                    left + 3 + ICON_SIZE + 4,
                    rowTop + 5,
                    textColor,
                    false
            );
        }

        drawScrollbar(graphics, right, top, height);
    }

    boolean handleKey(KeyEvent keyEvent) {
        update();
        // Keys are ignored entirely unless the field has focus.
        if (!this.field.isFocused()) {
            return false;
        }

        boolean handled = switch (keyEvent.key()) {
            // Tab first tries to complete a namespace prefix, which keeps focus; only if none
            // applies does it commit the selected item.
            case GLFW.GLFW_KEY_TAB -> applyNamespaceCompletion() || applySelectedSuggestion();
            case GLFW.GLFW_KEY_ESCAPE -> {
                // Escape is consumed only while the dropdown is open and just blurs the field;
                // otherwise it returns false so the host can handle Escape itself.
                if (isDropdownVisible()) {
                    this.field.setFocused(false);
                    yield true;
                }
                yield false;
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> applySelectedSuggestion();
            case GLFW.GLFW_KEY_DOWN -> {
                // Arrow keys wrap around, and the key counts as consumed only if the dropdown is
                // showing.
                moveSelection(1);
                yield isDropdownVisible();
            }
            case GLFW.GLFW_KEY_UP -> {
                moveSelection(-1);
                yield isDropdownVisible();
            }
            case GLFW.GLFW_KEY_PAGE_UP -> {
                scroll(-VISIBLE_ROWS);
                yield isDropdownVisible();
            }
            case GLFW.GLFW_KEY_PAGE_DOWN -> {
                scroll(VISIBLE_ROWS);
                yield isDropdownVisible();
            }
            default -> false;
        };
        return handled;
    }

    boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount) {
        update();
        // Wheel events are left to the host when every suggestion already fits in the visible
        // rows.
        if (!isDropdownVisible() || !isMouseOverDropdown(mouseX, mouseY) || verticalAmount == 0.0 || this.suggestions.size() <= VISIBLE_ROWS) {
            return false;
        }

        // One row per event, whatever the magnitude; a negative amount (wheel down) moves further
        // down the list.
        scroll(verticalAmount < 0.0 ? 1 : -1);
        return true;
    }

    boolean mouseClicked(MouseButtonEvent mouseEvent) {
        update();
        // Any click inside the dropdown is consumed from here on, even one past the last row.
        if (!isDropdownVisible() || !isMouseOverDropdown(mouseEvent.x(), mouseEvent.y())) {
            return false;
        }

        if (isMouseOverScrollbar(mouseEvent.x(), mouseEvent.y())) {
            int thumbTop = getScrollbarThumbTop();
            int thumbHeight = getScrollbarThumbHeight();
            int mouseY = (int) mouseEvent.y();
            // A click on the thumb keeps the grab offset; a click elsewhere on the track jumps so
            // the thumb centres on the cursor, then drags from that centre.
            if (mouseY >= thumbTop && mouseY <= thumbTop + thumbHeight) {
                this.draggingScrollbar = true;
                this.scrollbarDragOffset = mouseY - thumbTop;
            } else {
                this.scrollOffset = scrollForMouse(mouseY - thumbHeight / 2);
                this.draggingScrollbar = true;
                this.scrollbarDragOffset = thumbHeight / 2;
            }
            // scrollForMouse can return values outside the valid range, so the result is clamped.
            this.scrollOffset = Math.max(0, Math.min(maxScroll(), this.scrollOffset));
            return true;
        }

        // The row is computed from the absolute y; the bottom edge pixel counts as the last visible
        // row. The bounds check discards indices past the end of the list.
        int row = Math.min(visibleRowCount() - 1, ((int) mouseEvent.y() - dropdownTop()) / ROW_HEIGHT);
        int suggestionIndex = this.scrollOffset + row;
        if (suggestionIndex >= 0 && suggestionIndex < this.suggestions.size()) {
            this.selectedIndex = suggestionIndex;
            // Committing closes the dropdown, because applyValue unfocuses the field.
            applySelectedSuggestion();
        }
        return true;
    }

    boolean mouseDragged(MouseButtonEvent mouseEvent, double dragX, double dragY) {
        // No update() call here: the drag flag alone decides, and update() clears it when the
        // field loses focus.
        if (!this.draggingScrollbar) {
            return false;
        }

        // Converts the desired thumb top (cursor minus grab offset) back into a row offset.
        this.scrollOffset = scrollForMouse((int) mouseEvent.y() - this.scrollbarDragOffset);
        this.scrollOffset = Math.max(0, Math.min(maxScroll(), this.scrollOffset));
        return true;
    }

    boolean mouseReleased(MouseButtonEvent mouseEvent) {
        // The release is consumed only when it ends a scrollbar drag.
        if (this.draggingScrollbar) {
            this.draggingScrollbar = false;
            return true;
        }
        return false;
    }

    /**
     * Lets the host keep routing drag events here while the cursor leaves the dropdown.
     */
    public boolean isDraggingScrollbar() {
        return this.draggingScrollbar;
    }

    private int getScrollbarTrackTop() {
        // The track is inset 2 px from the top and bottom of the rows, so 5 rows give a track of
        // 90 - 4 = 86 px.
        return dropdownTop() + FIELD_BOX_SIDE_PADDING;
    }

    private int getScrollbarTrackBottom() {
        return dropdownTop() + visibleRowCount() * ROW_HEIGHT - FIELD_BOX_SIDE_PADDING;
    }

    private int getScrollbarThumbHeight() {
        int trackHeight = Math.max(1, getScrollbarTrackBottom() - getScrollbarTrackTop());
        // The thumb is proportional to VISIBLE_ROWS / size, with a minimum of 12 px: 20 items give
        // 86 * 5 / 20 = 21 px, and 50 items give 8, raised to 12.
        return Math.max(12, trackHeight * VISIBLE_ROWS / Math.max(1, this.suggestions.size()));
    }

    private int getScrollbarThumbTop() {
        int trackTop = getScrollbarTrackTop();
        int thumbTravel = Math.max(0, getScrollbarTrackBottom() - trackTop - getScrollbarThumbHeight());
        int maxScroll = maxScroll();
        // Maps the offset linearly onto the thumb travel: with 20 items, the travel is 86 - 21 =
        // 65 and maxScroll is 15, so offset 15 puts the thumb 65 px down.
        return trackTop + (maxScroll == 0 ? 0 : this.scrollOffset * thumbTravel / maxScroll);
    }

    private int scrollForMouse(int thumbTop) {
        int trackTop = getScrollbarTrackTop();
        // The travel is floored at 1 so the division below never divides by zero.
        int thumbTravel = Math.max(1, getScrollbarTrackBottom() - trackTop - getScrollbarThumbHeight());
        int relativeThumbTop = thumbTop - trackTop;
        // Inverse of getScrollbarThumbTop: a relative top of 32 with maxScroll 15 and travel 65
        // gives 480 / 65 = 7. Callers clamp the result.
        return relativeThumbTop * Math.max(1, maxScroll()) / thumbTravel;
    }

    private boolean isMouseOverScrollbar(double mouseX, double mouseY) {
        if (!isDropdownVisible() || this.suggestions.size() <= VISIBLE_ROWS) {
            return false;
        }
        int right = dropdownLeft() + dropdownWidth();
        // The hit zone is 7 px wide and runs to the dropdown's right edge, wider than the 3 px bar
        // drawn, so the thin bar is easier to grab.
        double left = right - SCROLLBAR_WIDTH - 4;
        return mouseX >= left && mouseX <= right && mouseY >= getScrollbarTrackTop() && mouseY <= getScrollbarTrackBottom();
    }

    private boolean canShowSuggestions() {
        // Suggestions appear only while the field is present, visible, active and focused.
        return this.field != null && this.field.visible && this.field.active && this.field.isFocused();
    }

    private boolean isDropdownVisible() {
        return canShowSuggestions() && !this.suggestions.isEmpty();
    }

    private String query() {
        // Trimmed and lower-cased with Locale.ROOT so matching does not depend on the user's
        // locale.
        return this.field.getValue() == null ? "" : this.field.getValue().trim().toLowerCase(Locale.ROOT);
    }

    private List<ItemSuggestion> collectSuggestions(String query) {
        // The scope filter runs first, then the text match; the sort uses matchPriority and then
        // the id. For "stone", both "minecraft:stone" and "minecraft:stone_bricks" score 2 (path
        // prefix) and are ordered alphabetically, while "minecraft:cobblestone" scores 4
        // (substring).
        return ALL_ITEMS.stream()
                .filter(scope::matches)
                .filter(suggestion -> suggestion.matches(query))
                .sorted(Comparator
                        .comparingInt((ItemSuggestion suggestion) -> suggestion.matchPriority(query))
                        .thenComparing(ItemSuggestion::itemId))
                .toList();
    }

    private String completionSuffix(String query) {
        // Ghost text is shown only when the cursor sits at the end of the text.
        if (this.field.getCursorPosition() != this.field.getValue().length()) {
            return null;
        }

        // A namespace completion takes precedence over the selected item.
        String completion = namespaceCompletion(query);
        if (completion == null && this.selectedIndex >= 0 && this.selectedIndex < this.suggestions.size()) {
            completion = this.suggestions.get(this.selectedIndex).itemId();
        }
        // The suffix is the remainder of the completion: query "minecraft:sto" with
        // "minecraft:stone" selected gives "ne". Path-only matches such as query "stone" give no
        // suffix, because the id does not start with the query.
        if (completion == null || query.isEmpty() || completion.length() <= query.length() || !completion.startsWith(query)) {
            return null;
        }
        return completion.substring(query.length());
    }

    private boolean applyNamespaceCompletion() {
        String completion = namespaceCompletion(query());
        if (completion == null) {
            return false;
        }
        // Focus stays on, so the changed query refreshes the list on the next update().
        applyValue(completion, true);
        return true;
    }

    private String namespaceCompletion(String query) {
        // Once the user has typed a colon, the namespace is considered chosen.
        if (query == null || query.isBlank() || query.contains(":")) {
            return null;
        }

        // Returns the first match in sorted namespace order, e.g. "mine" gives "minecraft:" unless
        // an earlier namespace also starts with "mine".
        for (String namespace : ALL_NAMESPACES) {
            String candidate = namespace + ":";
            if (candidate.startsWith(query) && !candidate.equals(query)) {
                return candidate;
            }
        }
        return null;
    }

    private boolean applySelectedSuggestion() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.suggestions.size()) {
            // Returning false lets Tab and Enter fall through to the host when nothing is
            // selected.
            return false;
        }
        applyValue(this.suggestions.get(this.selectedIndex).itemId(), false);
        return true;
    }

    private void applyValue(String value, boolean keepFocused) {
        // The value is written before the focus change and the callback, so the callback sees the
        // new text with the cursor at its end.
        this.field.setValue(value);
        this.field.moveCursorToEnd(false);
        this.field.setFocused(keepFocused);
        // A final pick clears the state immediately, so the dropdown vanishes without waiting for
        // the next update().
        if (!keepFocused) {
            this.suggestions = List.of();
            this.lastQuery = null;
            this.selectedIndex = -1;
            this.scrollOffset = 0;
            this.field.setSuggestion(null);
        }
        if (this.valueAppliedCallback != null) {
            this.valueAppliedCallback.run();
        }
    }

    private void moveSelection(int delta) {
        if (this.suggestions.isEmpty()) {
            this.selectedIndex = -1;
            this.scrollOffset = 0;
            return;
        }

        // With no selection, the first move selects row 0 in either direction; otherwise the index
        // wraps, so Up from 0 with 7 items goes to 6.
        this.selectedIndex = this.selectedIndex < 0
                ? 0
                : Math.floorMod(this.selectedIndex + delta, this.suggestions.size());
        ensureSelectionVisible();
        this.field.setSuggestion(completionSuffix(query()));
    }

    private void scroll(int delta) {
        int maxScroll = maxScroll();
        // After clamping, a selection that has left the view snaps to the top visible row. With an
        // empty list, Math.min yields -1, so the index becomes "no selection".
        this.scrollOffset = Math.max(0, Math.min(maxScroll, this.scrollOffset + delta));
        if (this.selectedIndex < this.scrollOffset || this.selectedIndex >= this.scrollOffset + VISIBLE_ROWS) {
            this.selectedIndex = Math.min(this.suggestions.size() - 1, this.scrollOffset);
        }
        this.field.setSuggestion(completionSuffix(query()));
    }

    private void ensureSelectionVisible() {
        // Scrolls just enough to reveal the selection: selection 7 with offset 0 gives offset 3,
        // showing rows 3 to 7.
        if (this.selectedIndex < this.scrollOffset) {
            this.scrollOffset = this.selectedIndex;
        } else if (this.selectedIndex >= this.scrollOffset + VISIBLE_ROWS) {
            this.scrollOffset = this.selectedIndex - VISIBLE_ROWS + 1;
        }
        this.scrollOffset = Math.max(0, Math.min(maxScroll(), this.scrollOffset));
    }

    private int maxScroll() {
        // For example, 12 suggestions give 7; lists of 5 or fewer give 0.
        return Math.max(0, this.suggestions.size() - VISIBLE_ROWS);
    }

    private int visibleRowCount() {
        return Math.min(VISIBLE_ROWS, this.suggestions.size());
    }

    private int dropdownLeft() {
        return this.field.getX() - FIELD_BOX_SIDE_PADDING;
    }

    private int dropdownTop() {
        // Places the dropdown 19 px below the field's top edge.
        return this.field.getY() - 3 + 20 + 2;
    }

    private int dropdownWidth() {
        // At least 160 px wide; otherwise the field width plus 2 px padding on each side.
        return Math.max(160, this.field.getWidth() + FIELD_BOX_SIDE_PADDING * 2);
    }

    /**
     * Both edges are inclusive, matching the bottom-pixel handling in mouseClicked.
     */
    private boolean isMouseOverDropdown(double mouseX, double mouseY) {
        int left = dropdownLeft();
        int top = dropdownTop();
        return mouseX >= left
                && mouseX <= left + dropdownWidth()
                && mouseY >= top
                && mouseY <= top + visibleRowCount() * ROW_HEIGHT;
    }

    /**
     * The edges are inclusive, so neighbouring rows share a boundary pixel: at top + 18, both row
     * 0 and row 1 report a hover.
     */
    private boolean isMouseOverRow(int mouseX, int mouseY, int row) {
        int left = dropdownLeft();
        int top = dropdownTop() + row * ROW_HEIGHT;
        return mouseX >= left
                && mouseX <= left + dropdownWidth()
                && mouseY >= top
                && mouseY <= top + ROW_HEIGHT;
    }

    /**
     * Uses the same thumb formula as getScrollbarThumbTop, but on the drawn (origin-shifted) top.
     * maxScroll is at least 1 past the size check, so the divisor below is nonzero.
     */
    private void drawScrollbar(GuiGraphicsExtractor graphics, int right, int top, int height) {
        if (this.suggestions.size() <= VISIBLE_ROWS) {
            return;
        }

        int trackLeft = right - SCROLLBAR_WIDTH - FIELD_BOX_SIDE_PADDING;
        int trackTop = top + FIELD_BOX_SIDE_PADDING;
        int trackHeight = Math.max(1, height - FIELD_BOX_SIDE_PADDING * 2);
        int thumbHeight = Math.max(12, trackHeight * VISIBLE_ROWS / this.suggestions.size());
        int thumbTravel = Math.max(1, trackHeight - thumbHeight);
        int thumbTop = trackTop + (this.scrollOffset * thumbTravel / maxScroll());

        graphics.fill(trackLeft, trackTop, trackLeft + SCROLLBAR_WIDTH, trackTop + trackHeight, 0x66000000);
        graphics.fill(trackLeft, thumbTop, trackLeft + SCROLLBAR_WIDTH, thumbTop + thumbHeight, DROPDOWN_MUTED);
    }

    private int scrollbarReserve() {
        // The 8 px reserved here keeps the id text clear of the scrollbar.
        return this.suggestions.size() > VISIBLE_ROWS ? 8 : 0;
    }

    private static String trimToWidth(Font font, String text, int maxWidth) {
        String trimmed = font.plainSubstrByWidth(text, maxWidth);
        // Text that fits is returned unchanged; otherwise it is cut shorter by the width of "..."
        // so the ellipsis also fits.
        if (trimmed.length() >= text.length()) {
            return trimmed;
        }
        String ellipsis = "...";
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width(ellipsis))) + ellipsis;
    }

    private static List<ItemSuggestion> loadItemSuggestions() {
        ArrayList<ItemSuggestion> loaded = new ArrayList<>();
        for (Identifier identifier : BuiltInRegistries.ITEM.keySet()) {
            Item item = BuiltInRegistries.ITEM.getValue(identifier);
            // Items whose default instance is an empty stack are skipped.
            if (item == null || item.getDefaultInstance().isEmpty()) {
                continue;
            }
            loaded.add(new ItemSuggestion(identifier.toString(), identifier.getNamespace(), identifier.getPath(), item));
        }
        loaded.sort(Comparator.comparing(ItemSuggestion::itemId));
        return List.copyOf(loaded);
    }

    private static List<String> loadNamespaces() {
        // Sorted and distinct; this order decides which namespace namespaceCompletion offers
        // first.
        return ALL_ITEMS.stream()
                .map(ItemSuggestion::namespace)
                .distinct()
                .sorted()
                .toList();
    }

    /**
     * Restricts which registered items can be suggested at all, before text matching.
     */
    enum Scope {
        ALL_ITEMS,
        BLOCK_ITEMS,
        GLASS_BLOCK_ITEMS;

        private boolean matches(ItemSuggestion suggestion) {
            return switch (this) {
                case ALL_ITEMS -> true;
                case BLOCK_ITEMS -> suggestion.item() instanceof BlockItem;
                case GLASS_BLOCK_ITEMS -> suggestion.item() instanceof BlockItem blockItem
                        && isGlassDisplayBlock(blockItem.getBlock());
            };
        }

        private static boolean isGlassDisplayBlock(Block block) {
            // Matched by full block id: exactly glass or tinted glass, or any namespace's id
            // ending in "_stained_glass". Stained glass panes, whose ids end in
            // "_stained_glass_pane", are excluded.
            String id = BuiltInRegistries.BLOCK.getKey(block).toString();
            return "minecraft:glass".equals(id)
                    || "minecraft:tinted_glass".equals(id)
                    || id.endsWith("_stained_glass");
        }
    }

    private record ItemSuggestion(String itemId, String namespace, String path, Item item) {
        private boolean matches(String query) {
            // A blank query matches everything in scope.
            if (query == null || query.isBlank()) {
                return true;
            }
            // Namespace and path prefixes apply only to queries without a colon. "minecraft:"
            // therefore matches through the id prefix, and a mid-word query such as "bble" matches
            // through the substring test.
            return this.itemId.startsWith(query)
                    || !query.contains(":") && this.namespace.startsWith(query)
                    || !query.contains(":") && this.path.startsWith(query)
                    || this.itemId.contains(query);
        }

        /**
         * Lower ranks sort first: 0 for an exact or blank query, then id prefix, path prefix and
         * namespace prefix, and 4 for a substring-only match.
         */
        private int matchPriority(String query) {
            if (query == null || query.isBlank()) {
                return 0;
            }
            if (this.itemId.equals(query)) {
                return 0;
            }
            if (this.itemId.startsWith(query)) {
                return 1;
            }
            if (!query.contains(":") && this.path.startsWith(query)) {
                return 2;
            }
            if (!query.contains(":") && this.namespace.startsWith(query)) {
                return 3;
            }
            return 4;
        }
    }
}
