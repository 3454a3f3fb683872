// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.common;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.type.TypeService;

/** One in-memory engine, handed to every caller. */
public class ServiceLocator {
    private static final ProcessExecutionService PROCESS_EXECUTION_SERVICE = new ProcessExecutionService();
    private static final TypeService TYPE_SERVICE = new TypeService();

    public static ProcessExecutionService getProcessExecutionService(ServiceContext sc) {
        return PROCESS_EXECUTION_SERVICE;
    }

    public static TypeService getTypeService(ServiceContext sc) {
        return TYPE_SERVICE;
    }
}
