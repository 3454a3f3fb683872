// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.type.NamedTypedValue;

public class ActivityClassParameter extends NamedTypedValue {
    public ActivityClassParameter(String name, Long type, Object value) {
        super(name, type, value);
    }

    public ActivityClassParameter(NamedTypedValue ntv) {
        super(ntv.getName(), ntv.getInstanceType(), ntv.getValue());
    }
}
