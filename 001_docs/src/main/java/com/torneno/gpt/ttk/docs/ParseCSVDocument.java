/*
 * Downloads the current version of a document by id, reads it as comma-separated text with
 * double-quote quoting, drops the first row as a header, and copies each column into the dynamic
 * activity parameter named col1, col2 and so on, by column position. The framework supplies the
 * services through the constructor, the document id through setCsvDocument and the parameters
 * through setDynamicInputs, and run() relies on all of these being set. Each matched column's
 * strings are cast by TypeService to that parameter's instance type, then all parameters are
 * saved. Success and Error_Message are read back after run(), and any exception sets the message
 * and is rethrown as a SmartServiceException.
 */
package com.torneno.gpt.ttk.docs;

import au.com.bytecode.opencsv.CSVReader;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.PaletteInfo;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@PaletteInfo(paletteCategory = "#Deprecated#", palette="#Deprecated#")
public class ParseCSVDocument extends AppianSmartService {
    private final static Logger LOG = Logger.getLogger(ParseCSVDocument.class);
    /**
     * Parameters are found by this prefix plus the 1-based column number, so column index 0 goes
     * to "col1" and index 2 to "col3".
     */
    private final static String ACP_VALUE_PREFIX = "col";

    // injected
    private final SmartServiceContext smartServiceCtx;
    /**
     * cs fetches the document, ts converts column values, and pes stores the parameters against
     * the running task.
     */
    private final ContentService cs;
    private final TypeService ts;
    private final ProcessExecutionService pes;

    // Inputs
    private Long csvDocument;

    // Output
    private Boolean success;
    /**
     * Stays null unless run() fails.
     */
    private String errorMessage;

    // Custom variables
    private ActivityClassParameter[] inputs;

    public void run() throws SmartServiceException {
        CSVReader reader = null;
        List<String[]> csvData = null;
        ActivityClassParameter currentCell = null;
        success = false;

        Document d = null;
        TypedValue tv = null;

        try {
            // download returns an array, and only its first document is used; its internal
            // filename is then opened directly as a file.
            d = cs.download(csvDocument, ContentConstants.VERSION_CURRENT, false)[0];
            reader = new CSVReader(new FileReader(d.getInternalFilename()), ',', '\"');
            csvData = reader.readAll();
            reader.close();
            // With an empty file, remove(0) throws IndexOutOfBoundsException, and the catch below
            // reports it as a failure.
            csvData.remove(0); //removes header row
            int numRows = csvData.size();
            // The column count comes from the first data row, and a later row with fewer fields
            // throws in the inner loop. For example, rows of 3, 3 and 2 fields fail at column
            // index 2 of the last row.
            int numCols = csvData.get(0).length;
            // One list is reused for every column and emptied at the end of each pass.
            ArrayList<String> colData = new ArrayList<String>();
            for (int col = 0; col < numCols; col++) {
                for (int row = 0; row < numRows; row++) {
                    colData.add(csvData.get(row)[col]);
                }
                // The first parameter whose name matches wins. A column with no matching parameter
                // is read and then discarded: with only col1 and col3 present, column index 1 is
                // dropped.
                for (ActivityClassParameter acp : inputs) {
                    if (acp.getName().equals(ACP_VALUE_PREFIX + (col + 1))) {
                        currentCell = acp;
                        break;
                    }
                }
                if (currentCell != null) {
                    tv = new TypedValue(103L, colData.toArray(new String[colData.size()]));
                    currentCell.setValue(ts.cast(currentCell.getInstanceType(), tv).getValue());
                    // The whole parameter array is saved each time a column is assigned, not only
                    // the parameter that changed.
                    pes.saveActivityParameters(smartServiceCtx.getTaskProperties().getId(), this.inputs);
                }
                // Reset so that a column with no match does not write into the previous column's
                // parameter.
                currentCell = null;
                colData.clear();
            }
            success = true;
        } catch (Exception e) {
            success = false;
            errorMessage = "Error importing data from CSV file. " + e.getMessage();
            throw createException(e, e.getMessage());
        }
    }

    @Override
    public void setDynamicInputs(List<? extends NamedTypedValue> inputs) {
        // Every element must be an ActivityClassParameter, or toArray throws ArrayStoreException.
        this.inputs = inputs.toArray(new ActivityClassParameter[0]);
    }

    public ParseCSVDocument(SmartServiceContext smartServiceCtx, ContentService cs,
            TypeService ts, ProcessExecutionService pes) {
        this.smartServiceCtx = smartServiceCtx;
        this.cs = cs;
        this.ts = ts;
        this.pes = pes;
    }

    public void onSave(MessageContainer messages) {
    }

    public void validate(MessageContainer messages) {
    }

    @Input(required = Required.OPTIONAL)
    @Name("CSV_Document")
    @DocumentDataType
    public void setCsvDocument(Long value) {
        csvDocument = value;
    }

    @Name("Success")
    public Boolean getSuccess() {
        return success;
    }

    @Name("Error_Message")
    public String getErrorMessage() {
        return errorMessage;
    }

    private SmartServiceException createException(Throwable t, String key, Object... args) {
        return new SmartServiceException.Builder(this.getClass(), t).userMessage(key, args).build();
    }
}
