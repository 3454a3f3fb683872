// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.process.framework;

import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.util.List;

/** What the host calls on every smart service: inputs first, then run(). */
public abstract class AppianSmartService {
    public abstract void run() throws SmartServiceException;

    public abstract void setDynamicInputs(List<? extends NamedTypedValue> inputs);

    public abstract void onSave(MessageContainer messages);

    public abstract void validate(MessageContainer messages);
}
