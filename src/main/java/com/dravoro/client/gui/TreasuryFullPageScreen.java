/*
 * Base screen for full-page treasury menus that puts the mouse cursor back where it was last
 * clicked. Each click stores the cursor position in static fields, and the next init of any such
 * screen moves the cursor there once and clears the flag. It also lets subclasses tell whether the
 * inventory key is meant for a focused edit box.
 */
package com.dravoro.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.lwjgl.glfw.GLFW;

abstract class TreasuryFullPageScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    private static double pendingMouseX;
    private static double pendingMouseY;
    /**
     * These fields are static, so a click on one screen is restored by the next screen that
     * initialises, including a re-init of the same screen.
     */
    private static boolean restoreMouse;

    TreasuryFullPageScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(menu, inventory, title, imageWidth, imageHeight);
    }

    @Override
    protected void init() {
        super.init();
        restoreMousePosition();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent mouseEvent, boolean doubleClick) {
        rememberMousePosition();
        return super.mouseClicked(mouseEvent, doubleClick);
    }

    protected boolean shouldConsumeInventoryKeyForFocusedField(KeyEvent keyEvent) {
        return this.minecraft != null
                && this.minecraft.options.keyInventory.matches(keyEvent)
                && this.getFocused() instanceof EditBox editBox
                && editBox.isFocused();
    }

    private static void rememberMousePosition() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.mouseHandler == null) {
            return;
        }

        pendingMouseX = minecraft.mouseHandler.xpos();
        pendingMouseY = minecraft.mouseHandler.ypos();
        restoreMouse = true;
    }

    private static void restoreMousePosition() {
        if (!restoreMouse) {
            return;
        }

        // The flag is cleared before the window check, so a restore is tried only once even when
        // no window is available.
        restoreMouse = false;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getWindow() == null) {
            return;
        }

        GLFW.glfwSetCursorPos(minecraft.getWindow().handle(), pendingMouseX, pendingMouseY);
    }
}
