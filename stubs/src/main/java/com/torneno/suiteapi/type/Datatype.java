// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.type;

public class Datatype {
    private final boolean listType;
    private final String[] instanceProperties;

    public Datatype(boolean listType, String[] instanceProperties) {
        this.listType = listType;
        this.instanceProperties = instanceProperties;
    }

    public boolean isListType() {
        return listType;
    }

    /** The field names of a custom type; none for the others. */
    public String[] getInstanceProperties() {
        return instanceProperties;
    }
}
