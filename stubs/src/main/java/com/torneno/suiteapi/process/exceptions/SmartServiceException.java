// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.process.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Arrays;

public class SmartServiceException extends Exception {
    public SmartServiceException(ErrorCode errorCode, Throwable cause) {
        super(errorCode.name(), cause);
    }

    private SmartServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public static class Builder {
        private final Class<?> source;
        private final Throwable cause;
        private String userMessage = "";

        public Builder(Class<?> source, Throwable cause) {
            this.source = source;
            this.cause = cause;
        }

        public Builder userMessage(String key, Object... args) {
            // Key and args go in verbatim; the host's builder looks the key up as localized text
            // instead.
            userMessage = ": " + key + (args.length > 0 ? " " + Arrays.toString(args) : "");
            return this;
        }

        public SmartServiceException build() {
            return new SmartServiceException(source.getSimpleName() + userMessage, cause);
        }
    }
}
