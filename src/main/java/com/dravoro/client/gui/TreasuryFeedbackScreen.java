package com.dravoro.client.gui;

/**
 * Lets a screen receive an operation's status, message and clear-fields flag.
 */
public interface TreasuryFeedbackScreen {
	void handleTreasuryFeedback(String operation, String status, String message, boolean clearFields);
}
