/*
 * Listens on the client for menu feedback sent by the server and passes each message's form,
 * field, text and error flag to the open screen. Each payload is handled on the client thread; if
 * the open screen does not take treasury feedback, the message is dropped.
 */
package com.dravoro.client.network;

import com.dravoro.client.gui.TreasuryFeedbackScreen;
import com.dravoro.network.MenuFeedbackPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.Screen;

public final class DravoRoClientNetworking {
    private DravoRoClientNetworking() {
    }

    public static void registerReceivers() {
        ClientPlayNetworking.registerGlobalReceiver(
            MenuFeedbackPayload.TYPE,
            (payload, context) -> context.client().execute(() -> {
                Screen screen = context.client().screen;
                // Any other screen, or no screen, means the feedback is discarded.
                if (screen instanceof TreasuryFeedbackScreen feedbackScreen) {
                    feedbackScreen.handleTreasuryFeedback(
                        payload.formId(),
                        payload.fieldId(),
                        payload.message(),
                        payload.error()
                    );
                }
            })
        );
    }
}
