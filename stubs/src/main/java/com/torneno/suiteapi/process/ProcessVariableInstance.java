// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.type.NamedTypedValue;

public class ProcessVariableInstance extends NamedTypedValue {
    public static final Integer SORT_BY_ID = 0;

    public ProcessVariableInstance(String name, Long type, Object value) {
        super(name, type, value);
    }

    public Object getRunningValue() {
        return getValue();
    }

    public void setRunningValue(Object value) {
        setValue(value);
    }
}
