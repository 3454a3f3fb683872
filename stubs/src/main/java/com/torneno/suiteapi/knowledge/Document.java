// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.knowledge;

public class Document {
    private final String internalFilename;

    public Document(String internalFilename) {
        this.internalFilename = internalFilename;
    }

    public String getInternalFilename() {
        return internalFilename;
    }
}
