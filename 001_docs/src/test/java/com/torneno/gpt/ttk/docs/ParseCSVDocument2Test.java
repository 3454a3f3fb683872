/*
 * Drives ParseCSVDocument2 as the host would: each test stores CSV text, sets the document, the
 * column inputs and any options, calls run(), then checks either what was saved under its own task
 * id or the success flag and error message.
 */
package com.torneno.gpt.ttk.docs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.framework.SmartServiceContext;

import java.util.Arrays;

import org.junit.Test;

public class ParseCSVDocument2Test extends CsvServiceTestBase {
    private ParseCSVDocument2 service(String csv, Long taskId, ActivityClassParameter... acps) throws Exception {
        ParseCSVDocument2 service = new ParseCSVDocument2(new SmartServiceContext("tester", taskId), cs, ts, pes);
        service.setCsvDocument(document(csv));
        service.setDynamicInputs(Arrays.asList(acps));
        return service;
    }

    @Test
    public void runFillsEachColumnInputAfterTheHeaderAndSavesThem() throws Exception {
        // Type 103 is a text list and 101 a number list, so col2 gets 3 and 7 as Longs; name,qty
        // is dropped as a header without setHeaderRow being called.
        ParseCSVDocument2 service = service("name,qty\napple,3\npear,7\n", 21L,
                new ActivityClassParameter("col1", 103L, new String[0]),
                new ActivityClassParameter("col2", 101L, new Long[0]));
        service.run();

        assertTrue(service.getSuccess());
        ActivityClassParameter[] saved = pes.getSavedActivityParameters(21L);
        assertArrayEquals(new String[] {"apple", "pear"}, (String[]) saved[0].getValue());
        assertArrayEquals(new Long[] {3L, 7L}, (Long[]) saved[1].getValue());
    }

    @Test
    public void runWithSemicolonAndNoHeaderDropsBlankRowsAndPadsShortRows() throws Exception {
        // The rows are apple;3;red, lonely and pear;7: the empty line and ;; give no row, and the
        // rows without a third field give col3 null.
        ParseCSVDocument2 service = service("apple;3;red\n\nlonely\n;;\npear;7\n", 22L,
                new ActivityClassParameter("col1", 103L, new String[0]),
                new ActivityClassParameter("col3", 103L, new String[0]));
        service.setDelimiter(";");
        service.setHeaderRow(false);
        service.run();

        assertTrue(service.getSuccess());
        ActivityClassParameter[] saved = pes.getSavedActivityParameters(22L);
        assertArrayEquals(new String[] {"apple", "lonely", "pear"}, (String[]) saved[0].getValue());
        assertArrayEquals(new String[] {"red", null, null}, (String[]) saved[1].getValue());
    }

    @Test
    public void runOnHeaderOnlyFileWithNullHeaderInputReportsItWithoutSuccess() throws Exception {
        // With no column inputs and only a header line, run() must return rather than throw, with
        // success false and the message below.
        ParseCSVDocument2 service = service("name,qty\n", 23L);
        service.setHeaderRow(null);
        service.run();

        assertFalse(service.getSuccess());
        assertEquals("Error importing data from the CSV file. The file provided only contained a header. Asdf.",
                service.getErrorMessage());
    }
}
