/*
 * Names each shop menu screen; ShopMenuData sends it by ordinal, so constant order matters.
 */
package com.dravoro.shop;

public enum ShopMenuMode
{
    CREATE,
    OWNER,
    BUY,
    STOCK,
    TEXT_SETTINGS,
    APPEARANCE_SETTINGS,
    DISPLAY_SETTINGS,
    OPTIONS_SETTINGS,
    THEME_SELECT,
    SOUND_SELECT,
    GLASS_SELECT,
    BASE_SELECT,
    FRAME_SELECT
}
