/*
 * Gives each CSV service test the host's process, type and content services, and document(csv),
 * which writes the text to a new file in a JUnit temporary folder (made before each test, deleted
 * after it) and stores that file, returning the id a service's CSV input takes.
 */
package com.torneno.gpt.ttk.docs;

import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.type.TypeService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** The services that the host hands to a CSV service, and a document stored in them. */
public abstract class CsvServiceTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ServiceContext sc = ServiceContextFactory.getServiceContext("tester");
    protected final ProcessExecutionService pes = ServiceLocator.getProcessExecutionService(sc);
    protected final TypeService ts = ServiceLocator.getTypeService(sc);
    /**
     * Made per test instance, not looked up, so each test stores documents into its own content
     * service.
     */
    protected final ContentService cs = new ContentService();

    protected Long document(String csv) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), csv);
        return cs.addDocument(file.getPath());
    }
}
