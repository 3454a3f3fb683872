// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.common.exceptions;

public enum ErrorCode {
    ADD_USER_GENERIC_ERROR
}
