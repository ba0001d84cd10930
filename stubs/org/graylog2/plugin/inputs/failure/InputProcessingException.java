// Stand-in for the host's error of a raw message that cannot be decoded; it carries the raw message's text.
package org.graylog2.plugin.inputs.failure;

import org.graylog2.plugin.journal.RawMessage;

public class InputProcessingException extends RuntimeException {
    private final String inputMessage;

    private InputProcessingException(String message, Throwable cause, String inputMessage) {
        super(message, cause);
        this.inputMessage = inputMessage;
    }

    public static InputProcessingException create(String message, Throwable cause, RawMessage rawMessage, String inputMessage) {
        return new InputProcessingException(message, cause, inputMessage);
    }

    public static InputProcessingException create(String message, RawMessage rawMessage, String inputMessage) {
        return new InputProcessingException(message, null, inputMessage);
    }

    public String inputMessage() {
        return inputMessage;
    }
}
