// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.common;

public class ResultPage {
    private final Object[] results;

    public ResultPage(Object[] results) {
        this.results = results;
    }

    public Object[] getResults() {
        return results;
    }
}
