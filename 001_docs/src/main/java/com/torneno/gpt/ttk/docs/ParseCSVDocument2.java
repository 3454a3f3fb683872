/*
 * Reads a stored document as delimited text and fills the dynamic activity parameters col1, col2
 * and so on with its columns, in the same way as ParseCSVDocument but with more options. The first
 * character of Delimiter splits the fields, and Contains_Header_Row decides whether the first row
 * is dropped. Rows made only of blank fields are removed, and a row shorter than the first row
 * yields null for its missing cells. An empty file, a header-only file or a file with only blank
 * rows leaves Success false with an Error_Message and throws nothing. Any exception logs the
 * delimiter and up to five raw lines of the file, then is rethrown as a SmartServiceException.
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

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

// Can search this class for log statements to see output
@PaletteInfo(paletteCategory = "Appian Smart Services", palette = "Document Management")
public class ParseCSVDocument2 extends AppianSmartService {
    private final static Logger LOG = Logger.getLogger(ParseCSVDocument2.class);
    /**
     * The first column is matched to "col1", so a parameter named "col0" is never filled.
     */
    private final static String ACP_VALUE_PREFIX = "col";

    // injected
    private final SmartServiceContext smartServiceCtx;
    private final ContentService cs;
    private final TypeService ts;
    private final ProcessExecutionService pes;

    // Inputs
    private Long csvDocument;
    /**
     * These defaults apply when the setters are never called, and run() also applies them to a
     * null Contains_Header_Row or a null or empty Delimiter.
     */
    private Boolean headerRow = true; //default is true
    /**
     * Only the first character is used as the separator.
     */
    private String delimiter = ","; //default is a comma

    // Output
    private Boolean success;
    /**
     * Set on every failure path, both when an exception is thrown and when nothing is thrown.
     */
    private String errorMessage;

    // Custom variables
    private ActivityClassParameter[] inputs;

    @SuppressWarnings("null")
    public void run() throws SmartServiceException {
        CSVReader reader = null;
        List<String[]> csvData = null;
        ActivityClassParameter currentCell = null;
        success = false;

        Document d = null;
        TypedValue tv = null;

        // "".equals(null) is false, so a null delimiter reaches the second test without an
        // exception and is also replaced.
        if ("".equals(delimiter) || delimiter == null) {
            delimiter = ","; //if no delimiter set, the default is a comma
            LOG.warn("no delimiter set, using " + delimiter);
        }
        try {
            d = cs.download(csvDocument, ContentConstants.VERSION_CURRENT, false)[0];
            // A multi-character value like ";," splits only on ';'.
            reader = new CSVReader(new FileReader(d.getInternalFilename()), delimiter.charAt(0), '\"');
            csvData = reader.readAll();
            reader.close();
            // This branch and the two nested checks below cover the three non-exception failures:
            // no rows at all, only a header, and only blank rows.
            if (!csvData.isEmpty()) {
                // A null Contains_Header_Row is treated like true, so the first row is dropped.
                if (headerRow == null || headerRow) {
                    csvData.remove(0); //removes header row
                }
                if (!csvData.isEmpty()) {
                    // remove all rows whose elements are all empty, those will have no values for the column
                    for (Iterator<String[]> itr = csvData.iterator(); itr.hasNext();) {
						String[] element = itr.next();
						if (nullEntries(element)) { //if all the elements of the array are empty it will be removed entirely
							itr.remove();
						}
					}

                    int numRows = csvData.size();
                    LOG.error("there are " + numRows + " rows ");
                    if (numRows > 0) {
                    	// Width is taken from the first remaining row. Extra fields in longer
                    	// later rows are ignored, and missing fields in shorter rows become null.
                    	// For example, with a first row of 3 fields, a row {"a","b"} gives null in
                    	// col3.
                    	int numCols = csvData.get(0).length;
                        ArrayList<String> colData = new ArrayList<String>();
                        for (int col = 0; col < numCols; col++) { //the header row doesn't count
                            for (int row = 0; row < numRows; row++) {
                                try {
                                    colData.add(csvData.get(row)[col]);
                                }
                                catch (ArrayIndexOutOfBoundsException | NullPointerException e) { // this happens because there are records where there is no value, or an empty cell
                                    colData.add(null);
                                }
                            }
                            // Only the first parameter with a matching name is used. A col0
                            // parameter just logs a message each time it is passed over.
                            for (ActivityClassParameter acp : inputs) {
                                if (acp.getName().equals(ACP_VALUE_PREFIX + (col + 1))) { //this means the first column is col1, even though it is indexed at 0
                                    currentCell = acp;
                                    break;
                                }
                                else {
                                    if (acp.getName().equals("col0")) {
                                        LOG.error("ignoring acp col0, please use col1 as the first index");
                                    }
                                }
                            }

                            if (currentCell != null) {
                                LOG.error(currentCell.getName());
                                LOG.error(colData);
                                tv = new TypedValue(103L,
                                        colData.toArray(new String[colData.size()])); // string array collection
                                String[] s = (String[]) tv.getValue();
                                String text = "";
                                for (String c : s) {
                                    text += c;
                                }
                                LOG.error(text);
                                // if the instance type of the tv is the same as the current cell, save the value directly instead of casting it
                               	if (currentCell.getInstanceType() == tv.getInstanceType()){
                               		currentCell.setValue(tv.getValue());
                               	}
                               	else{
	                                currentCell.setValue(ts.cast(currentCell.getInstanceType(), tv).getValue());
                               	}
                                text = "";
                                // This logging step casts the stored value to Object[], so a
                                // converted value that is not an array throws and goes to the
                                // outer catch.
                                for (Object c : (Object[]) currentCell.getValue()) {
                                    text += c;
                                }
                                LOG.error(text);
                                pes.saveActivityParameters(smartServiceCtx.getTaskProperties().getId(), this.inputs);
                            }
                            currentCell = null;
                            colData.clear();
                        }
                        success = true;
                        // A final save after the loop also stores the parameters when no column
                        // matched any parameter.
                        pes.saveActivityParameters(smartServiceCtx.getTaskProperties().getId(), this.inputs);
                    }
                    else {
                        // Every data row was removed by the blank-row filter.
                        errorMessage = "Error importing data from the CSV file. The file provided was empty.";
                    }
                }
                else {
                    errorMessage = "Error importing data from the CSV file. The file provided only contained a header. Asdf.";
                }

            }
            else {
                errorMessage = "Error importing data from the CSV file. The file provided was empty.";
            }
        }
        catch (Exception e) {
            // success is reset here even if it was already set to true before a later save failed.
            success = false;
            errorMessage = "Error importing data from CSV file. " + e.getMessage();
            LOG.error("You are using " + delimiter
                    + " as the delimiter.  Please confirm this is actually what is being stored in the document.");
            try {
                // If the download itself failed, d is still null, and this read fails inside the
                // inner catch, which only prints the stack trace.
                BufferedReader r = new BufferedReader(new FileReader(d.getInternalFilename()));
                LOG.error("Here are the first few lines of text: ");
                for (int i = 0; i < 5; i++) {
                    String s = r.readLine();
                    if (s != null) {
                        LOG.error(s);
                    }
                    else {
                        break;
                    }
                }
                r.close();
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
            throw createException(e, "general_error", e.getMessage());

        }
    }

    @Override
    public void setDynamicInputs(List<? extends NamedTypedValue> inputs) {
        this.inputs = inputs.toArray(new ActivityClassParameter[0]);
    }

    public ParseCSVDocument2(SmartServiceContext smartServiceCtx, ContentService cs,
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

	/**
	 * A zero-length row also counts as blank. A row of whitespace-only fields such as {"", "  "}
	 * returns true, and the first field with visible text returns false.
	 */
	private boolean nullEntries(String[] array) {
		for (String elem : array)
        {
            if (!elem.trim().equals(""))
                return false;
        }
        return true; // the array is filled with nothing but empty entries
	}

    @Input(required = Required.OPTIONAL)
    @Name("CSV_Document")
    @DocumentDataType
    public void setCsvDocument(Long value) {
        csvDocument = value;
    }

    @Input(required = Required.OPTIONAL)
    @Name("Contains_Header_Row")
    public void setHeaderRow(Boolean value) {
        // null is allowed here and later treated as true.
        headerRow = value;
    }

    @Input(required = Required.OPTIONAL)
    @Name("Delimiter")
    public void setDelimiter(String value) {
        // null or "" here is replaced with a comma when run() starts.
        delimiter = value;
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
        // Builds the exception from this class and the cause alone.
        return new SmartServiceException.Builder(this.getClass(), t).build();
    }
}
