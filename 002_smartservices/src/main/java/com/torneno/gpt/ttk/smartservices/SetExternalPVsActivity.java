package com.torneno.gpt.ttk.smartservices;

import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.ProcessVariableInstance;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.PaletteInfo;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Updates named PVs of another process with values from this node's pvValue ACPs, applying set,
 * append, add or subtract to each PV.
 */
@PaletteInfo(paletteCategory = "Integration Services", palette = "Connectivity Services")
public class SetExternalPVsActivity extends AppianSmartService
{
    private static final Logger LOG = Logger.getLogger(SetExternalPVsActivity.class);

    private final SmartServiceContext smartServiceCtx;

    private Long processId;
    private String[] targetPvNames;
    private String[] operations;

    /**
     * There is one lock for every process, so updates aimed at different processes also wait on
     * each other.
     */
    private static Object NODE_INSTANCE_IN_PROGRESS_LOCK = new Object();
    
    private static final String ACP_VALUE_PREFIX = "pvValue";
    /**
     * Operation names are matched case-sensitively, and any other name aborts the run.
     */
    private static final String OPERATION_SET = "set";
    private static final String OPERATION_APPEND = "append";
    private static final String OPERATION_ADD = "add";
    private static final String OPERATION_SUBTRACT = "subtract";
    
    private List<? extends NamedTypedValue> customInputs;

    @Override
    public void run() throws SmartServiceException
    {
        ServiceContext sc = null;
        ProcessExecutionService pes = null;
        TypeService ts = null;

        try
        {
            // NOTE: By synchronizing the code from retrieving the PVs to saving them after modification,
            // we avoid having another instance of this smart service updating the PVs in between. This
            // way this smart service ensures that it can set new values for the PVs, without having data
            // from another instance going lost because it overwrite someone else's changes.
            //
            // NOTE: This only prevents concurrency issues from arising when the process variables are
            // updated by different instances of this smart service. This code will not avoid the process
            // variable values going "out-of-sync", if the process variables are updated by other smart services,
            // by the process itself, or via some other channels.
            synchronized(NODE_INSTANCE_IN_PROGRESS_LOCK)
            {
                LOG.debug("Retrieving PVs for process id: " + processId);
                sc = ServiceContextFactory.getServiceContext(smartServiceCtx.getUsername());
                pes = ServiceLocator.getProcessExecutionService(sc);
	            ts = ServiceLocator.getTypeService(sc);
	        	
	            ResultPage rp = pes.getProcessVariablesPaging(processId, 0, -1, Constants.SORT_ORDER_ASCENDING, ProcessVariableInstance.SORT_BY_ID);
	            ProcessVariableInstance[] pvs = (ProcessVariableInstance[]) rp.getResults();
	            
	            // All names are resolved before any value changes, so one unknown name aborts the
	            // run with nothing written.
	            ProcessVariableInstance[] pvsToUpdate = getPvsToUpdate(pvs, targetPvNames);
	
	            LOG.debug("Updating PV values.");
	            // Operations must hold at least one entry, and past its end operations[0] is used,
	            // e.g. {"add", "set"} over three PVs gives add, set, add. Index i also pairs with
	            // ACP pvValue(i+1).
	            for (int i = 0; i < pvsToUpdate.length; i++) {
	            	// Get the operation to use to update the PV. We allow arrays with one operation (to be used
	            	// for all PVs) or with multiple entries (to be used respectively for each PVs).
	            	String operation = (operations.length > i ? operations[i] : operations[0]);
	            	NamedTypedValue valueAcp = NamedTypedValue.findNtvByName(
            				customInputs.toArray(new NamedTypedValue[customInputs.size()]),
            				ACP_VALUE_PREFIX + (i+1));
	            	if (valueAcp == null) {
	            		throw new IllegalArgumentException("Cannot update the value of PV \"" + pvsToUpdate[i].getName() +
	            				"\", because no ACP \"" +  ACP_VALUE_PREFIX + (i+1) + "\" was specified.");
	            	}
	            	
	            	LOG.debug("PV: " + pvsToUpdate[i].getName() + " Op: " + operation + " Value: " + valueAcp.getValue());
	            	updatePvValue(pvsToUpdate[i], operation, new ActivityClassParameter(valueAcp), ts);
	            }
	            
	            LOG.debug("Saving updated PVs.");
	            // Reached only when every update above succeeded, so a failed operation leaves the
	            // process's PVs unwritten.
	            pes.setProcessVariables(processId, pvsToUpdate);
            }
        }
        catch (Exception e)
        {
            String message = "An error occurred while trying to update the PVs of process with id " + processId + ": " + e.getMessage();
            LOG.error(message, e);
            throw new SmartServiceException(ErrorCode.ADD_USER_GENERIC_ERROR, e);
        }
    }

    @Override
    public void setDynamicInputs(List<? extends NamedTypedValue> inputs) {
        this.customInputs = inputs;
    }

    private ProcessVariableInstance[] getPvsToUpdate(ProcessVariableInstance[] allPvs,
    		String[] targetNames) throws IllegalArgumentException {
    	ProcessVariableInstance[] pvsToUpdate = new ProcessVariableInstance[targetNames.length];
    	
    	for (int i = 0; i < targetNames.length; i++) {
            pvsToUpdate[i] = (ProcessVariableInstance) NamedTypedValue.findNtvByName(allPvs, targetNames[i]);
            if (pvsToUpdate[i] == null) {
                throw new IllegalArgumentException("Could not find PV: " + targetNames[i]);
            }
    	}
    	
    	return pvsToUpdate;
    }
    
    private void updatePvValue(ProcessVariableInstance pv, String operation, ActivityClassParameter valueAcp, TypeService ts)
    		throws InvalidTypeException {
		// Note: If the PV or ACP value being updated is of a custom type, the types of the PV and the
    	// value are not checked against each other.
    	Long pvType = pv.getInstanceType();
    	Long acpValueType = valueAcp.getInstanceType();
    	
    	// Type ids above 500 count as custom types, and if either side is one, the type check
    	// below is skipped.
    	boolean isCustomType = (pvType > 500 || acpValueType > 500);
    	
    	boolean pvIsMultiple = ts.getDatatypeProperties(pvType).isListType();
    	boolean acpValueIsMultiple = ts.getDatatypeProperties(acpValueType).isListType();

    	// For all other types the PV and value must have the same element type, and unless the
    	// operation is append, both or neither must be a list.
    	if (!isCustomType && (ts.getDatatypeProperties(pvType).getElementType().longValue()
    			!= ts.getDatatypeProperties(acpValueType).getElementType().longValue()
    			|| (pvIsMultiple != acpValueIsMultiple && !(OPERATION_APPEND.equals(operation)))))
    	{
    		throw new IllegalArgumentException("The type (" + acpValueType + (acpValueIsMultiple ? ", multiple" : "") +
    				") of the given value does not match the type of the target PV (" + pvType + (pvIsMultiple ? ", multiple" : "") + ").");
    	}
		if (OPERATION_SET.equals(operation)) {
    		if (isCustomType) {
	    		// When the custom types differ, copy the field values one by one into a value
	    		// sized for the PV's type.
    			if (pvType.longValue() != acpValueType.longValue())
    			{
    				// The value must have at least as many entries as the PV type has fields, e.g.
    				// a 3-field PV takes entries 0 to 2 of a 5-entry value and drops the rest.
    				Object[] acpRunningValue = (Object[])valueAcp.getValue();
    				int pvValueSize = ts.getType(pv.getInstanceType()).getInstanceProperties().length;

    				Object[] pvRunningValue = new Object[pvValueSize];
    				for (int i = 0; i < pvValueSize; i++) {
    					pvRunningValue[i] = acpRunningValue[i];
    				}
    				pv.setRunningValue(pvRunningValue);
    			}
    			else
    			{
    				pv.setRunningValue(valueAcp.getValue());
    			}
    		} else {
    			pv.setRunningValue(valueAcp.getValue());
    		}
    	} else if (OPERATION_APPEND.equals(operation)) {
    		appendValue(pv, valueAcp, ts);
    	} else if (OPERATION_ADD.equals(operation) || OPERATION_SUBTRACT.equals(operation)) {
    		addOrSubtractValue(pv, operation, valueAcp);
    	} else {
    		throw new UnsupportedOperationException("The specified operation \"" + operation + "\" is not supported.");
    	}
    }

    /**
     * Method that appends the provided value to the list of values of a multiple PV.
     */
    private void appendValue(ProcessVariableInstance pv, ActivityClassParameter valueAcp, TypeService ts)
    		throws InvalidTypeException {
    	// A null value is a no-op. An array adds each of its elements and any other value is added
    	// as one element, e.g. {1, 2} plus {3} gives {1, 2, 3}.
    	final String pvName = pv.getName();
    	
    	boolean isPvMultiple = ts.getDatatypeProperties(pv.getInstanceType()).isListType();
    	
		if (!isPvMultiple) {
    		throw new UnsupportedOperationException("Cannot append to non-multiple PV \"" + pvName + "\".");
    	}
		
		Object additionalValues = valueAcp.getValue();
		if (additionalValues == null) {
			LOG.debug("Value to append is null, so returning without changing the  value of PV \"" + pvName + "\".");
			return;
		}
		Object[] originalValue = (Object[]) pv.getRunningValue();
		
		List<Object> newValueList = new ArrayList<Object>();
		if (originalValue != null && originalValue.length > 0) {
			newValueList.addAll(Arrays.asList(originalValue));
		}
		if (additionalValues.getClass().isArray()) {
			newValueList.addAll(Arrays.asList((Object[]) additionalValues));
		} else {
			newValueList.add(additionalValues);
		}
		// Calling toArray into the existing array keeps its element type, e.g. Long[] stays
		// Long[], so an appended element of another class throws ArrayStoreException. With no
		// prior value the result is Object[].
		if (originalValue == null) {
			originalValue = new Object[] {};
			pv.setRunningValue(newValueList.toArray(originalValue));
		} else {
			pv.setRunningValue(newValueList.toArray(originalValue));
		}
    }
    
    /**
     * Method that performs the numerical add or subtract operations.
     */
    private void addOrSubtractValue(ProcessVariableInstance pv, String operation, ActivityClassParameter valueAcp) {
    	final String pvName = pv.getName();
    	
    	Object value = valueAcp.getValue();
    	
    	double additionalValue;
    	
    	// Both Long and Double go through double, and for a Long PV the amount is then cut to
    	// long, e.g. adding 2.7 to 5 gives 7.
    	if (value instanceof Long) {
    		// Longs past 2^53 lose precision here, e.g. 9007199254740993 becomes 9007199254740992.
    		additionalValue = ((Long) value).longValue();
    	} else if (value instanceof Double) {
    		additionalValue = ((Double) value).doubleValue();
    	} else {
    		throw new IllegalArgumentException("Cannot add or subtract a value that is not a NUMBER or DECIMAL: " + valueAcp.getName());
    	}
    	
    	Object pvValue = pv.getRunningValue();
    	if (OPERATION_ADD.equals(operation)) {
    		if (pvValue instanceof Long) {
    			pvValue = new Long(((Long) pvValue).longValue() + (long) additionalValue);
    		} else if (pvValue instanceof Double) {
    			pvValue = new Double(((Double) pvValue).doubleValue() + additionalValue);
    		} else {
    			throw new UnsupportedOperationException("Cannot add to a PV that is not a NUMBER or DECIMAL: " + pvName);
    		}
    	} else { // OPERATION_SUBTRACT
    		if (pvValue instanceof Long) {
    			pvValue = new Long(((Long) pvValue).longValue() - (long) additionalValue);
    		} else if (pvValue instanceof Double) {
    			pvValue = new Double(((Double) pvValue).doubleValue() - additionalValue);
    		} else {
    			throw new UnsupportedOperationException("Cannot subtract from a PV that is not a NUMBER or DECIMAL: " + pvName);
    		}
    	}
    	
    	// The result keeps the PV's own type, so Long stays Long and Double stays Double whatever
    	// the value's type.
    	pv.setRunningValue(pvValue);
    }
    
    public SetExternalPVsActivity(SmartServiceContext smartServiceCtx) {
        this.smartServiceCtx = smartServiceCtx;
    }
    
    @Override
    public void onSave(MessageContainer messages) { }

    @Override
    public void validate(MessageContainer messages) { }

    // Setters.
    
	@Input(required = Required.OPTIONAL)
    @Name("processId")
    public void setProcessId(Long processIdValue) {
		processId = processIdValue;
    }

	@Input(required = Required.OPTIONAL)
    @Name("targetPvNames")
    public void setTargetPvNames(String[] targetNames) {
		targetPvNames = targetNames;
    }

	/**
	 * A single entry applies to every PV, otherwise entry i applies to target i.
	 */
	@Input(required = Required.OPTIONAL)
    @Name("operations")
    public void setOperations(String[] operationNames) {
		operations = operationNames;
    }
}
