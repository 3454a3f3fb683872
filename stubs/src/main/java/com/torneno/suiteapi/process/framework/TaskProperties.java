// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.process.framework;

public class TaskProperties {
    private final Long id;

    public TaskProperties(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
