/*
 * String keys that name the fields of the treasury forms; NONE is the empty string, meaning no
 * field is selected.
 */
package com.dravoro.gui;

public final class TreasuryFormField {
    /**
     * Empty, so it cannot collide with any named field key below.
     */
    public static final String NONE = "";
    public static final String CURRENCY = "currency";
    public static final String CURRENCY_ID = "currency_id";
    public static final String RECIPIENT = "recipient";
    public static final String AMOUNT = "amount";
    public static final String DELAY = "delay";
    public static final String DISPLAY_NAME = "display_name";
    public static final String BACKING_ITEM = "backing_item";
    public static final String BACKING_AMOUNT = "backing_amount";
    public static final String OFFICER = "officer";
    public static final String PERMISSIONS = "permissions";
    public static final String OWNER = "owner";
    public static final String DELETE = "delete";

    private TreasuryFormField() {
    }
}
