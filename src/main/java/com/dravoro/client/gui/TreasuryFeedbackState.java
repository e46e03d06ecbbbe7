/*
 * Keeps one feedback message for a treasury form, the field id it belongs to and whether it is an
 * error, with null arguments stored as empty strings.
 */
package com.dravoro.client.gui;

final class TreasuryFeedbackState {
    private String fieldId = "";
    private String message = "";
    private boolean error;

    void set(String fieldId, String message, boolean error) {
        this.fieldId = fieldId == null ? "" : fieldId;
        this.message = message == null ? "" : message;
        this.error = error;
    }

    void clear() {
        this.fieldId = "";
        this.message = "";
        this.error = false;
    }

    void clearField(String fieldId) {
        if (isField(fieldId)) {
            clear();
        }
    }

    boolean hasMessage() {
        return !this.message.isBlank();
    }

    boolean isError() {
        return this.error;
    }

    boolean isFieldError(String fieldId) {
        return this.error && isField(fieldId);
    }

    String message() {
        return this.message;
    }

    /**
     * Blank or null ids never match, so clearField leaves a message with no field id in place.
     */
    private boolean isField(String candidate) {
        return candidate != null && !candidate.isBlank() && candidate.equals(this.fieldId);
    }
}
