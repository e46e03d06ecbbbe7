/*
 * Has alice use a barrel at 0 64 0 while holding an oak sign, then drives the shop screen's text,
 * display, theme and sound pages. Each page must write to the Shop stored for that location.
 * shop() looks the record up in ShopManager on every call, so each assertion sees the latest saved
 * state rather than a copy taken earlier.
 */
package com.dravoro.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravoro.HostTest;
import com.dravoro.HostTestSupport;
import com.dravoro.shop.Shop;
import com.dravoro.shop.ShopBuySound;
import com.dravoro.shop.ShopDisplayType;
import com.dravoro.shop.ShopLocation;
import com.dravoro.shop.ShopManager;
import com.dravoro.shop.ShopTheme;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ShopScreenTest extends HostTest {
    @BeforeEach
    void start() {
        HostTestSupport.run(host, "join alice", "give minecraft:oak_sign", "setblock 0 64 0 minecraft:barrel", "use 0 64 0");
    }

    private static Shop shop() {
        return ShopManager.getInstance().getShop(new ShopLocation("minecraft:overworld", 0, 64, 0));
    }

    @Test
    void shopTextSaves() {
        // The field keeps the <gold> tag as typed, while the preview text line shows only "Gold
        // Shop".
        List<String> out = HostTestSupport.run(host, "click Shop Text", "type 1 <gold>Gold Shop", "type 2 Best prices", "screen");
        assertTrue(out.contains("alice:   text Gold Shop"), out::toString);
        assertTrue(HostTestSupport.run(host, "click Save").contains("alice: Saved shop text fields."));
        assertEquals("<gold>Gold Shop", shop().customName());
        assertEquals("Best prices", shop().display().saleText());
        // After saving, field 1 is refilled from the stored name with the tag intact.
        assertTrue(HostTestSupport.run(host, "screen").contains("alice:   [1] edit box \"<gold>Gold Shop\" active"));
    }

    @Test
    void displayMaterialAppliesTypedItemIdThroughSuggestions() {
        // Clear resets the display type to GLASS, so the material change that follows starts from
        // a known state.
        HostTestSupport.run(host, "click Display", "click Clear");
        assertEquals(ShopDisplayType.GLASS, shop().display().type());
        // Typing "nether" must offer minecraft:nether_bricks as a suggestion.
        List<String> typed = HostTestSupport.run(host, "click Base Material", "type 1 nether", "screen");
        assertTrue(typed.contains("alice:   text minecraft:nether_bricks"), typed::toString);
        // Enter accepts the suggestion and Apply stores it. Apply must also spawn a block_display
        // entity showing that block, which the "entities" listing reveals.
        List<String> applied = HostTestSupport.run(host, "key enter", "click Apply", "screen", "entities");
        assertEquals("minecraft:nether_bricks", shop().display().baseBlockId());
        assertTrue(applied.contains("alice:   text Current Base: Nether Bricks"), applied::toString);
        assertTrue(applied.stream().anyMatch(line -> line.matches("\\d+ minecraft:block_display minecraft:nether_bricks at .*")), applied::toString);
        // Text with no accepted suggestion that names no block item is refused with a message.
        assertTrue(HostTestSupport.run(host, "type 1 minecraft:nether", "click Apply").contains("alice: Choose a valid block item."));
    }

    @Test
    void themeAndSoundPickersSetTheShop() {
        // Option 3 of the theme picker must select PINK.
        List<String> themed = HostTestSupport.run(host, "click Appearance", "click Theme", "click 3", "screen");
        assertEquals(ShopTheme.PINK, shop().theme());
        assertTrue(themed.contains("alice:   text Current Theme: Pink"), themed::toString);
        // "<" goes back to the previous page. Sound option 4 sets only the sell sound to AMETHYST,
        // and the buy sound stays DEFAULT.
        HostTestSupport.run(host, "click <", "click Sounds", "click 4");
        assertEquals(ShopBuySound.DEFAULT, shop().buySound());
        assertEquals(ShopBuySound.AMETHYST, shop().sellSound());
        List<String> appearance = HostTestSupport.run(host, "click <", "screen");
        assertTrue(appearance.contains("alice:   text Amethyst"), appearance::toString);
    }
}
