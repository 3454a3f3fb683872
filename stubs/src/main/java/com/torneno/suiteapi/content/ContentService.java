// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.knowledge.Document;

import java.util.ArrayList;
import java.util.List;

/** Stored documents: the id is the 1-based place of a file's path in the store. */
public class ContentService {
    private final List<String> paths = new ArrayList<String>();

    /** Host setup: stores the file at path as a new document and returns its id. */
    public synchronized Long addDocument(String path) {
        paths.add(path);
        return (long) paths.size();
    }

    public synchronized Document[] download(Long id, Integer version, boolean unused) {
        if (id == null || id < 1 || id > paths.size()) {
            throw new IllegalArgumentException("No document with id " + id);
        }
        return new Document[] {new Document(paths.get((int) (id - 1)))};
    }
}
