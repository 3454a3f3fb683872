/*
 * Copies the running values of named process variables from another process into this node's
 * dynamic activity parameters. run relies on processId, targetPvNames and the dynamic inputs
 * having been set through the setters and setDynamicInputs. It fetches all variables of the
 * process as the node's user and looks up each requested name. It writes that variable's value
 * into the parameter pvValue1, pvValue2 and so on, in the same order, then saves the parameters to
 * the current task. Any failure is logged and rethrown as a SmartServiceException.
 */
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

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@PaletteInfo(paletteCategory = "Integration Services", palette = "Connectivity Services")
public class GetExternalPVsActivity extends AppianSmartService
{
    /**
     * Parameter names are this prefix plus a 1-based index, so the third target name (i = 2) fills
     * "pvValue3".
     */
    private static final String ACP_VALUE_PREFIX = "pvValue";

    private static final Logger LOG = Logger.getLogger(GetExternalPVsActivity.class);

    private final SmartServiceContext smartServiceCtx;

    private Long processId;
    private String[] targetPvNames;

    /**
     * run sets values on these parameters in place and saves the whole list, so it needs a
     * parameter for each target index.
     */
    private List<? extends NamedTypedValue> customInputs;

    @Override
    public void run() throws SmartServiceException
    {
        ServiceContext sc = null;
        ProcessExecutionService pes = null;

        try
        {
            sc = ServiceContextFactory.getServiceContext(smartServiceCtx.getUsername());
            pes = ServiceLocator.getProcessExecutionService(sc);

            LOG.debug("Retrieving PVs for process id: " + processId);
            // Fetches the process's variables in one page from index 0, sorted ascending by id;
            // the cast below relies on the page holding ProcessVariableInstance objects.
            ResultPage rp = pes.getProcessVariablesPaging(processId, 0, -1, Constants.SORT_ORDER_ASCENDING, ProcessVariableInstance.SORT_BY_ID);
            ProcessVariableInstance[] pvs = (ProcessVariableInstance[]) rp.getResults();

            LOG.debug("Retrieving values for PVs: " + StringUtils.join(targetPvNames, ", "));

            // Index i maps target name i to parameter pvValue(i+1); a null name array fails here
            // and is wrapped by the catch below.
            for (int i = 0; i < targetPvNames.length; i++) {
            	// Get PV with the specified name.
	            ProcessVariableInstance pv = (ProcessVariableInstance) NamedTypedValue.findNtvByName(pvs, targetPvNames[i]);
	            // An unknown name ends the loop, so values already set for earlier names are never
	            // saved.
	            if (pv == null) {
	                throw new IllegalArgumentException("Could not find PV: " + targetPvNames[i]);
	            }
	            
	            LOG.debug("PV name: " + pv.getName() + " Value: " + pv.getRunningValue() + " ACP name: " + ACP_VALUE_PREFIX + (i+1));
	            
	            // Set the value of the corresponding ACP.
	    		NamedTypedValue.findNtvByName(
	    				customInputs.toArray(new NamedTypedValue[customInputs.size()]),
	    				ACP_VALUE_PREFIX + (i+1))
	    				.setValue(pv.getRunningValue());
            }
            
            // Save the values that were assigned to the ACPs.
            LOG.debug("Saving updated ACPs.");
            // The array cast needs every dynamic input to be an ActivityClassParameter, otherwise
            // an ArrayStoreException is thrown and wrapped below.
            pes.saveActivityParameters(smartServiceCtx.getTaskProperties().getId(), customInputs.toArray(new ActivityClassParameter[customInputs.size()]));

        }
        catch (Exception e)
        {
            String message = "An error occurred while trying to retrieve the PVs of process with id " + processId + ": " + e.getMessage();
            LOG.error(message, e);
            // Every exception gets the same error code; the detailed message goes only to the log.
            throw new SmartServiceException(ErrorCode.ADD_USER_GENERIC_ERROR, e);
        }
    }

    @Override
    public void setDynamicInputs(List<? extends NamedTypedValue> inputs) {
        this.customInputs = inputs;
    }

    public GetExternalPVsActivity(SmartServiceContext smartServiceCtx) {
        this.smartServiceCtx = smartServiceCtx;
    }
    
    @Override
    public void onSave(MessageContainer messages) { }

    /**
     * No checks run here, so missing or mismatched inputs only surface when run fails.
     */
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
}
