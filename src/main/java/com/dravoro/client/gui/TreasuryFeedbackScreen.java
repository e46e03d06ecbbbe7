package com.dravoro.client.gui;

/**
 * Lets a screen receive feedback for a form: the form id, the id of the field it concerns, the
 * message and whether it is an error.
 */
public interface TreasuryFeedbackScreen {
	void handleTreasuryFeedback(String formId, String fieldId, String message, boolean error);
}
