// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.type.exceptions;

public class InvalidTypeException extends Exception {
    public InvalidTypeException(String message) {
        super(message);
    }
}
