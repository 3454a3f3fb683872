// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.common;

public class Constants {
    public static final Integer SORT_ORDER_ASCENDING = 0;
}
