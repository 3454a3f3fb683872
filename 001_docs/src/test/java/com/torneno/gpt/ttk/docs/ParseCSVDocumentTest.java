/*
 * Checks ParseCSVDocument on a header with two rows, which fills a text and a number column input
 * and saves them under the task id, and on an empty file.
 */
package com.torneno.gpt.ttk.docs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.SmartServiceContext;

import java.util.Arrays;

import org.junit.Test;

public class ParseCSVDocumentTest extends CsvServiceTestBase {
    /**
     * Stores csv as the service's document and passes acps as its dynamic inputs in the order
     * given.
     */
    private ParseCSVDocument service(String csv, Long taskId, ActivityClassParameter... acps) throws Exception {
        ParseCSVDocument service = new ParseCSVDocument(new SmartServiceContext("tester", taskId), cs, ts, pes);
        service.setCsvDocument(document(csv));
        service.setDynamicInputs(Arrays.asList(acps));
        return service;
    }

    @Test
    public void runFillsEachColumnInputAfterTheHeaderAndSavesThem() throws Exception {
        ParseCSVDocument service = service("name,qty\napple,3\npear,7\n", 11L,
                new ActivityClassParameter("col1", 103L, new String[0]),
                new ActivityClassParameter("col2", 101L, new Long[0]));
        service.run();

        assertTrue(service.getSuccess());
        ActivityClassParameter[] saved = pes.getSavedActivityParameters(11L);
        assertArrayEquals(new String[] {"apple", "pear"}, (String[]) saved[0].getValue());
        assertArrayEquals(new Long[] {3L, 7L}, (Long[]) saved[1].getValue());
    }

    @Test
    public void runOnEmptyFileThrows() throws Exception {
        // An empty file must make run() throw SmartServiceException rather than return with a
        // failure flag; no column inputs are needed for that.
        ParseCSVDocument service = service("", 12L);
        assertThrows(SmartServiceException.class, service::run);
    }
}
