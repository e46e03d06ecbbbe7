/*
 * Network payload carrying a feedback message for a menu form. It holds a form id, a field id, the
 * message text and an error flag. The string constants list the form ids and field ids the payload
 * is built with. The codec sends the three strings and then the boolean, in component order, and
 * null strings become empty.
 */
package com.dravoro.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MenuFeedbackPayload(String formId, String fieldId, String message, boolean error) implements CustomPacketPayload {
    /**
     * Form ids: each one names the screen the feedback belongs to.
     */
    public static final String FORM_ATM = "atm";
    public static final String FORM_HUB = "hub";
    public static final String FORM_CURRENCY_CREATE = "currency_create";
    public static final String FORM_CURRENCY_ADMIN = "currency_admin";

    /**
     * An empty field id means the message belongs to no particular input field. It matches what a
     * null fieldId becomes after normalization.
     */
    public static final String FIELD_NONE = "";
    /**
     * Field ids, which pick the input field within a form that the message refers to.
     */
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_CURRENCY_ID = "currency_id";
    public static final String FIELD_RECIPIENT = "recipient";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_DELAY = "delay";
    public static final String FIELD_DISPLAY_NAME = "display_name";
    public static final String FIELD_BACKING_ITEM = "backing_item";
    public static final String FIELD_BACKING_AMOUNT = "backing_amount";
    public static final String FIELD_OFFICER = "officer";
    public static final String FIELD_PERMISSIONS = "permissions";
    public static final String FIELD_OWNER = "owner";
    public static final String FIELD_DELETE = "delete";

    public static final CustomPacketPayload.Type<MenuFeedbackPayload> TYPE = CustomPacketPayload.createType("menu_feedback");
    public static final StreamCodec<RegistryFriendlyByteBuf, MenuFeedbackPayload> STREAM_CODEC = StreamCodec.of(MenuFeedbackPayload::encode, MenuFeedbackPayload::decode);

    public MenuFeedbackPayload {
        formId = normalize(formId);
        fieldId = normalize(fieldId);
        message = normalize(message);
    }

    @Override
    public CustomPacketPayload.Type<MenuFeedbackPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buffer, MenuFeedbackPayload payload) {
        buffer.writeUtf(payload.formId);
        buffer.writeUtf(payload.fieldId);
        buffer.writeUtf(payload.message);
        buffer.writeBoolean(payload.error);
    }

    /**
     * Reads three strings and then the boolean, matching encode; the error flag must stay last on
     * both sides.
     */
    private static MenuFeedbackPayload decode(RegistryFriendlyByteBuf buffer) {
        return new MenuFeedbackPayload(buffer.readUtf(), buffer.readUtf(), buffer.readUtf(), buffer.readBoolean());
    }

    private static String normalize(String value) {
        return value == null ? "" : value;
    }
}
