// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.process.framework;

/** Who runs the smart service, and the task that its node is. */
public class SmartServiceContext {
    private final String username;
    private final TaskProperties taskProperties;

    public SmartServiceContext(String username, Long taskId) {
        this.username = username;
        this.taskProperties = new TaskProperties(taskId);
    }

    public String getUsername() {
        return username;
    }

    public TaskProperties getTaskProperties() {
        return taskProperties;
    }
}
