// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.type;

public class NamedTypedValue extends TypedValue {
    private final String name;

    public NamedTypedValue(String name, Long type, Object value) {
        super(type, value);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** The first of ntvs with that name, or null. */
    public static NamedTypedValue findNtvByName(NamedTypedValue[] ntvs, String name) {
        for (NamedTypedValue ntv : ntvs) {
            if (ntv.getName().equals(name)) {
                return ntv;
            }
        }
        return null;
    }
}
