// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.type;

public class TypedValue {
    private final Long type;
    protected Object value;

    public TypedValue(Long type, Object value) {
        this.type = type;
        this.value = value;
    }

    public Long getInstanceType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
