/*
 * Drives a player-name autocomplete dropdown drawn under a text field. Each entry point (drawing,
 * keys, wheel, clicks) first calls update. Update rebuilds the filtered, sorted list only when the
 * trimmed, lowercased field text changes, then refreshes the field's inline completion hint.
 * Candidates come from the current connection's online players and then from a supplied collection
 * of known profiles, deduplicated case-insensitively. The shared list, selection, scroll and
 * last-query fields are reset whenever the field can't show suggestions or a value is applied.
 * Applying writes the name into the field, unfocuses it and runs an optional callback.
 */
package com.dravoro.client.gui;

import com.dravoro.gui.PlayerProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;
import org.lwjgl.glfw.GLFW;

final class PlayerNameSuggestions {
   /**
    * The dropdown's left edge sits this many pixels left of the field; dropdownWidth adds 4 so the
    * box spans this padding on both sides.
    */
   private static final int FIELD_BOX_SIDE_PADDING = 2;
   /**
    * Used for drawing, hover tests and the click-to-row division alike, so changing it keeps all
    * three consistent.
    */
   private static final int ROW_HEIGHT = 18;
   private static final int FACE_SIZE = 14;
   private static final int DROPDOWN_FILL = -15263723;
   private static final int DROPDOWN_ROW_FILL = -14671331;
   private static final int DROPDOWN_ROW_HOVER = -10070734;
   private static final int DROPDOWN_BORDER = -7701928;
   private static final int DROPDOWN_TEXT = -724766;
   private static final int DROPDOWN_SELECTED_TEXT = -3132;

   private final EditBox field;
   private final int dropdownWidth;
   private final int visibleRows;
   private final Collection<PlayerProfile> knownOfflinePlayers;
   private final Runnable valueAppliedCallback;
   /**
    * Immutable empty list when nothing is offered; replaced whole, never mutated.
    */
   private List<PlayerSuggestion> suggestions = List.of();
   /**
    * Null differs from every real query, so the next update always recollects after a reset.
    */
   private String lastQuery = null;
   /**
    * -1 means no selection; otherwise an index into suggestions, and the one whose name Enter or
    * Tab applies.
    */
   private int selectedIndex = -1;
   /**
    * Index of the first drawn row, kept between 0 and maxScroll().
    */
   private int scrollOffset = 0;

   PlayerNameSuggestions(EditBox field, int dropdownWidth, int visibleRows, Runnable valueAppliedCallback) {
      this(field, dropdownWidth, Collections.emptyList(), visibleRows, valueAppliedCallback);
   }

   PlayerNameSuggestions(EditBox field, int dropdownWidth, Collection<PlayerProfile> knownOfflinePlayers,
                         int visibleRows, Runnable valueAppliedCallback) {
      this.field = field;
      this.dropdownWidth = dropdownWidth;
      // Clamped so a zero or negative row count still yields one row; for example 0 becomes 1.
      this.visibleRows = Math.max(1, visibleRows);
      // A null collection becomes empty so collectSuggestions can iterate without a check.
      this.knownOfflinePlayers = knownOfflinePlayers != null ? knownOfflinePlayers : Collections.emptyList();
      this.valueAppliedCallback = valueAppliedCallback;
   }

   void update() {
      if (!this.canShowSuggestions()) {
         this.suggestions = List.of();
         this.lastQuery = null;
         this.selectedIndex = -1;
         this.scrollOffset = 0;
         if (this.field != null) {
            this.field.setSuggestion(null);
         }

         return;
      }

      String query = this.query();
      // Recollecting only on a text change keeps the selection and scroll position across the
      // per-frame update calls made by extract.
      if (!query.equals(this.lastQuery)) {
         this.suggestions = this.collectSuggestions(query);
         this.lastQuery = query;
         // Preselects the top-ranked match so Enter or Tab accepts it at once.
         this.selectedIndex = this.suggestions.isEmpty() ? -1 : 0;
         this.scrollOffset = 0;
      }

      // Runs on every call, not just on change, because the cursor can move without the text
      // changing.
      this.field.setSuggestion(this.completionSuffix(query));
   }

   /**
    * Hit testing uses absolute coordinates, while drawing subtracts the origin to get coordinates
    * relative to it.
    */
   void extract(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, int originX, int originY) {
      this.update();
      if (!this.isDropdownVisible()) {
         return;
      }

      graphics.nextStratum();
      int visibleRowCount = this.visibleRowCount();
      int left = this.dropdownLeft() - originX;
      int top = this.dropdownTop() - originY;
      int width = this.dropdownWidth();
      int height = visibleRowCount * ROW_HEIGHT;
      graphics.fill(left, top, left + width, top + height, DROPDOWN_FILL);
      graphics.outline(left, top, width, height, DROPDOWN_BORDER);

      for (int row = 0; row < visibleRowCount; row++) {
         int suggestionIndex = this.scrollOffset + row;
         // Stops drawing at the end of the list when fewer suggestions remain than rows.
         if (suggestionIndex >= this.suggestions.size()) {
            break;
         }

         PlayerSuggestion suggestion = this.suggestions.get(suggestionIndex);
         int rowTop = top + row * ROW_HEIGHT;
         boolean hovered = this.isMouseOverRow(mouseX, mouseY, row);
         boolean selected = suggestionIndex == this.selectedIndex;
         int fillColor = selected || hovered ? DROPDOWN_ROW_HOVER : DROPDOWN_ROW_FILL;
         int textColor = selected || hovered ? DROPDOWN_SELECTED_TEXT : DROPDOWN_TEXT;
         // Row fills are inset by one pixel so the outline drawn above stays visible.
         graphics.fill(left + 1, rowTop + 1, left + width - 1, rowTop + ROW_HEIGHT, fillColor);
         PlayerFaceExtractor.extractRenderState(graphics, suggestion.skin(), left + 3, rowTop + 2, FACE_SIZE);
         // The face is drawn at left+3 with size 14 and the text starts at left+23; 26 pixels are
         // held back from the width for the face and margins.
         graphics.text(font, Component.literal(trimToWidth(font, suggestion.username(), width - 26)), left + 23, rowTop + 5, textColor, false);
      }
   }

   /**
    * Returns true only when the key was consumed, so callers can pass other keys on to the field.
    */
   boolean handleKey(KeyEvent keyEvent) {
      this.update();
      if (this.field == null || !this.field.isFocused() || this.suggestions.isEmpty()) {
         return false;
      }

      switch (keyEvent.key()) {
         case GLFW.GLFW_KEY_ENTER:
         case GLFW.GLFW_KEY_TAB:
         case GLFW.GLFW_KEY_KP_ENTER:
            // Returns false when nothing is selected, letting the key fall through.
            return this.applySelectedSuggestion();
         case GLFW.GLFW_KEY_DOWN:
            this.moveSelection(1);
            return true;
         case GLFW.GLFW_KEY_UP:
            this.moveSelection(-1);
            return true;
         default:
            return false;
      }
   }

   boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount) {
      this.update();
      if (this.isDropdownVisible() && this.isMouseOverDropdown(mouseX, mouseY) && verticalAmount != 0.0
            && this.suggestions.size() > this.visibleRows) {
         // A negative wheel amount scrolls one row down the list, a positive one scrolls one row
         // up.
         this.scroll(verticalAmount < 0.0 ? 1 : -1);
         return true;
      }

      return false;
   }

   boolean mouseClicked(MouseButtonEvent mouseEvent) {
      this.update();
      if (!this.isDropdownVisible() || !this.isMouseOverDropdown(mouseEvent.x(), mouseEvent.y())) {
         return false;
      }

      // Row from the offset below the dropdown top; for example top 50 and y 75 gives 25 / 18 =
      // row 1, so index scrollOffset + 1.
      int row = ((int)mouseEvent.y() - this.dropdownTop()) / ROW_HEIGHT;
      int suggestionIndex = this.scrollOffset + row;
      if (suggestionIndex >= 0 && suggestionIndex < this.suggestions.size()) {
         this.selectedIndex = suggestionIndex;
         this.applySelectedSuggestion();
      }

      // Any click inside the dropdown is consumed, even one that hits no row.
      return true;
   }

   boolean isDropdownVisible() {
      return this.canShowSuggestions() && !this.suggestions.isEmpty();
   }

   /**
    * An online player whose name matches case-insensitively is returned with that player's own
    * casing and skin. Any other non-blank text falls through to a suggestion built from the
    * trimmed text and the offline cache's skin. Null comes back only for a missing field, blank
    * text or no connection.
    */
   PlayerSuggestion exactMatch() {
      if (this.field == null) {
         return null;
      }

      String value = this.field.getValue();
      if (value == null || value.isBlank()) {
         return null;
      }

      String normalizedValue = value.trim();
      Minecraft minecraft = Minecraft.getInstance();
      if (minecraft == null || minecraft.getConnection() == null) {
         return null;
      }

      for (PlayerInfo playerInfo : minecraft.getConnection().getOnlinePlayers()) {
         PlayerSuggestion suggestion = toSuggestion(playerInfo);
         if (suggestion != null && suggestion.username().equalsIgnoreCase(normalizedValue)) {
            return suggestion;
         }
      }

      // Check offline players cache
      PlayerSkin skin = OfflinePlayerCache.getSkin(normalizedValue);
      return new PlayerSuggestion(normalizedValue, skin);
   }

   private boolean canShowSuggestions() {
      // All four conditions must hold; losing focus alone clears the dropdown on the next update.
      return this.field != null && this.field.visible && this.field.active && this.field.isFocused();
   }

   private String query() {
      // The same trim-and-lowercase normalization is used by matches and matchPriority, so
      // comparisons line up.
      return this.field.getValue() == null ? "" : this.field.getValue().trim().toLowerCase(Locale.ROOT);
   }

   private List<PlayerSuggestion> collectSuggestions(String query) {
      Minecraft minecraft = Minecraft.getInstance();
      // Without a connection nothing is offered, not even the known offline profiles.
      if (minecraft == null || minecraft.getConnection() == null) {
         return List.of();
      }

      // Holds lowercased names; online players are added first, so an online entry wins over a
      // known profile with the same name.
      Set<String> processedNames = new HashSet<>();
      List<PlayerSuggestion> resultList = new ArrayList<>();

      // Add Online Players
      minecraft.getConnection()
         .getOnlinePlayers()
         .stream()
         .map(PlayerNameSuggestions::toSuggestion)
         .filter(s -> s != null)
         .forEach(s -> {
            if (processedNames.add(s.username().toLowerCase(Locale.ROOT))) {
               resultList.add(s);
            }
         });

      // Add Known/Offline Players
      for (PlayerProfile profile : this.knownOfflinePlayers) {
         if (profile != null && profile.name() != null && !profile.name().isBlank()) {
            String name = profile.name().trim();
            if (processedNames.add(name.toLowerCase(Locale.ROOT))) {
               // Ensure it's in cache
               OfflinePlayerCache.register(name, profile.uuid());
               PlayerSkin skin = OfflinePlayerCache.getSkin(name, profile.uuid());
               resultList.add(new PlayerSuggestion(name, skin));
            }
         }
      }

      // Keeps names containing the query, then sorts exact match (0), prefix (1), other substring
      // (2), ties broken case-insensitively. For query "ste": "Ste" ranks 0, "Steve" 1, "Faste" 2.
      return resultList
         .stream()
         .filter(suggestion -> suggestion.matches(query))
         .sorted(
            Comparator.comparingInt((PlayerSuggestion suggestion) -> suggestion.matchPriority(query))
               .thenComparing(PlayerSuggestion::username, String.CASE_INSENSITIVE_ORDER)
         )
         .toList();
   }

   private static PlayerSuggestion toSuggestion(PlayerInfo playerInfo) {
      // Entries with no profile or a null or blank name become null and are dropped by the
      // caller's filter.
      if (playerInfo == null || playerInfo.getProfile() == null || playerInfo.getProfile().name() == null || playerInfo.getProfile().name().isBlank()) {
         return null;
      }

      return new PlayerSuggestion(playerInfo.getProfile().name(), playerInfo.getSkin());
   }

   /**
    * The hint is the rest of the selected name after the typed text, shown only when the cursor is
    * at the end of the untrimmed value. Typed "st" with "Steve" selected gives "eve".
    */
   private String completionSuffix(String normalizedQuery) {
      String currentValue = this.field.getValue() == null ? "" : this.field.getValue();
      String typedValue = currentValue.trim();
      if (this.field.getCursorPosition() != currentValue.length()) {
         return null;
      }

      if (normalizedQuery == null || normalizedQuery.isBlank() || this.selectedIndex < 0 || this.selectedIndex >= this.suggestions.size()) {
         return null;
      }

      String username = this.suggestions.get(this.selectedIndex).username();
      // No hint when the selected name only contains the query or is no longer than what was
      // typed.
      return username.length() > typedValue.length() && username.toLowerCase(Locale.ROOT).startsWith(normalizedQuery)
         ? username.substring(typedValue.length())
         : null;
   }

   private boolean applySelectedSuggestion() {
      if (this.selectedIndex < 0 || this.selectedIndex >= this.suggestions.size()) {
         return false;
      }

      this.applyValue(this.suggestions.get(this.selectedIndex).username());
      return true;
   }

   /**
    * Clearing state after setValue and unfocusing means the next update sees an unfocused field
    * and keeps the dropdown closed; the callback runs last, after this state is cleared.
    */
   private void applyValue(String value) {
      this.field.setValue(value);
      this.field.moveCursorToEnd(false);
      this.field.setFocused(false);
      this.suggestions = List.of();
      this.lastQuery = null;
      this.selectedIndex = -1;
      this.scrollOffset = 0;
      this.field.setSuggestion(null);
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

      // From no selection any move lands on 0; otherwise floorMod wraps, so with 5 entries index 0
      // plus -1 gives 4.
      this.selectedIndex = this.selectedIndex < 0 ? 0 : Math.floorMod(this.selectedIndex + delta, this.suggestions.size());
      this.ensureSelectionVisible();
      this.field.setSuggestion(this.completionSuffix(this.query()));
   }

   private void scroll(int delta) {
      int maxScroll = this.maxScroll();
      this.scrollOffset = Math.max(0, Math.min(maxScroll, this.scrollOffset + delta));
      // If scrolling pushed the selection out of view, it snaps to the first visible row.
      if (this.selectedIndex < this.scrollOffset || this.selectedIndex >= this.scrollOffset + this.visibleRows) {
         this.selectedIndex = Math.min(this.suggestions.size() - 1, this.scrollOffset);
      }

      this.field.setSuggestion(this.completionSuffix(this.query()));
   }

   private void ensureSelectionVisible() {
      if (this.selectedIndex < this.scrollOffset) {
         this.scrollOffset = this.selectedIndex;
      } else if (this.selectedIndex >= this.scrollOffset + this.visibleRows) {
         // Scrolls just enough to show the selection at the bottom; 5 rows and index 7 give offset
         // 3.
         this.scrollOffset = this.selectedIndex - this.visibleRows + 1;
      }

      // Clamped so the last page is never short of rows and the offset is never negative.
      this.scrollOffset = Math.max(0, Math.min(this.maxScroll(), this.scrollOffset));
   }

   private int maxScroll() {
      return Math.max(0, this.suggestions.size() - this.visibleRows);
   }

   private int visibleRowCount() {
      return Math.min(this.visibleRows, this.suggestions.size());
   }

   private int dropdownLeft() {
      return this.field.getX() - FIELD_BOX_SIDE_PADDING;
   }

   private int dropdownTop() {
      // Fixed offset from the field's top; drawing and both hover tests read it, so they move
      // together.
      return this.field.getY() - 3 + 20 + 2;
   }

   private int dropdownWidth() {
      return Math.max(this.dropdownWidth, this.field.getWidth() + 4);
   }

   private boolean isMouseOverDropdown(double mouseX, double mouseY) {
      int left = this.dropdownLeft();
      int top = this.dropdownTop();
      // Edges are inclusive, so a point on the bottom border counts as inside.
      return mouseX >= left && mouseX <= left + this.dropdownWidth() && mouseY >= top && mouseY <= top + this.visibleRowCount() * ROW_HEIGHT;
   }

   private boolean isMouseOverRow(int mouseX, int mouseY, int row) {
      int left = this.dropdownLeft();
      int top = this.dropdownTop() + row * ROW_HEIGHT;
      return mouseX >= left && mouseX <= left + this.dropdownWidth() && mouseY >= top && mouseY <= top + ROW_HEIGHT;
   }

   /**
    * Text that fits is returned whole; otherwise it is cut short enough to leave room for the
    * ellipsis width.
    */
   private static String trimToWidth(Font font, String text, int maxWidth) {
      String trimmed = font.plainSubstrByWidth(text, maxWidth);
      if (trimmed.length() >= text.length()) {
         return trimmed;
      }

      String ellipsis = "...";
      return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width(ellipsis))) + ellipsis;
   }

   record PlayerSuggestion(String username, PlayerSkin skin) {
      private boolean matches(String normalizedQuery) {
         // A null or blank query matches every name.
         return normalizedQuery == null || normalizedQuery.isBlank() || this.username.toLowerCase(Locale.ROOT).contains(normalizedQuery);
      }

      private int matchPriority(String normalizedQuery) {
         if (normalizedQuery == null || normalizedQuery.isBlank()) {
            return 0;
         }

         String normalizedName = this.username.toLowerCase(Locale.ROOT);
         if (normalizedName.equals(normalizedQuery)) {
            return 0;
         } else {
            return normalizedName.startsWith(normalizedQuery) ? 1 : 2;
         }
      }
   }
}
