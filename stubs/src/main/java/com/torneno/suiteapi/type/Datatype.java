// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.type;

public class Datatype {
    private final boolean listType;
    private final String[] instanceProperties;
    private final Long elementType;

    public Datatype(boolean listType, String[] instanceProperties, Long elementType) {
        this.listType = listType;
        this.instanceProperties = instanceProperties;
        this.elementType = elementType;
    }

    public boolean isListType() {
        return listType;
    }

    /** The field names of a custom type; none for the others. */
    public String[] getInstanceProperties() {
        return instanceProperties;
    }

    /** The type of one element of a list type; the type itself for the others. */
    public Long getElementType() {
        return elementType;
    }
}
