package com.esri.arcgis.discovery.logging;

/**
 * A log or message code: a name and a plain message.
 */
public interface LogCode {

    String name();

    String message();

    /**
     * The code with the placeholders {0}, {1}... of its message replaced by the parameters.
     */
    static LogCode withParams(LogCode code, Object... params) {
        String text = code.message();
        for (int i = 0; params != null && i < params.length; i++)
            text = text.replace("{" + i + "}", String.valueOf(params[i]));
        final String message = text;
        final String name = code.name();
        return new LogCode() {
            public String name() {
                return name;
            }

            public String message() {
                return message;
            }
        };
    }
}
