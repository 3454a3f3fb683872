// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.ResultPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Running processes, each holding its PVs in id order, and the ACPs saved for each task. */
public class ProcessExecutionService {
    private final List<Map<String, ProcessVariableInstance>> processes = new ArrayList<Map<String, ProcessVariableInstance>>();
    private final Map<Long, ActivityClassParameter[]> savedParameters = new HashMap<Long, ActivityClassParameter[]>();

    /** Host setup: starts a process with these PVs and returns its id, counted from 1. */
    public synchronized Long startProcess(ProcessVariableInstance... pvs) {
        Map<String, ProcessVariableInstance> process = new LinkedHashMap<String, ProcessVariableInstance>();
        for (ProcessVariableInstance pv : pvs) {
            process.put(pv.getName(), pv);
        }
        processes.add(process);
        return (long) processes.size();
    }

    /** Copies of the process's PVs, from start on, batchSize of them (-1: all). */
    public synchronized ResultPage getProcessVariablesPaging(Long processId, int start, int batchSize,
            Integer sortOrder, Integer sortBy) {
        List<ProcessVariableInstance> pvs = new ArrayList<ProcessVariableInstance>();
        for (ProcessVariableInstance pv : process(processId).values()) {
            pvs.add(new ProcessVariableInstance(pv.getName(), pv.getInstanceType(), pv.getValue()));
        }
        int end = batchSize < 0 ? pvs.size() : Math.min(pvs.size(), start + batchSize);
        return new ResultPage(pvs.subList(Math.min(start, end), end).toArray(new ProcessVariableInstance[0]));
    }

    /** Writes each given PV's running value back to the process's PV of the same name. */
    public synchronized void setProcessVariables(Long processId, ProcessVariableInstance[] pvs) {
        Map<String, ProcessVariableInstance> process = process(processId);
        for (ProcessVariableInstance pv : pvs) {
            if (!process.containsKey(pv.getName())) {
                throw new IllegalArgumentException("Process " + processId + " has no PV " + pv.getName());
            }
            process.get(pv.getName()).setRunningValue(pv.getRunningValue());
        }
    }

    public synchronized void saveActivityParameters(Long taskId, ActivityClassParameter[] acps) {
        ActivityClassParameter[] saved = new ActivityClassParameter[acps.length];
        for (int i = 0; i < acps.length; i++) {
            saved[i] = new ActivityClassParameter(acps[i]);
        }
        savedParameters.put(taskId, saved);
    }

    /** Host setup: what was last saved for the task, or null. */
    public synchronized ActivityClassParameter[] getSavedActivityParameters(Long taskId) {
        return savedParameters.get(taskId);
    }

    private Map<String, ProcessVariableInstance> process(Long processId) {
        if (processId == null || processId < 1 || processId > processes.size()) {
            throw new IllegalArgumentException("No process with id " + processId);
        }
        return processes.get((int) (processId - 1));
    }
}
