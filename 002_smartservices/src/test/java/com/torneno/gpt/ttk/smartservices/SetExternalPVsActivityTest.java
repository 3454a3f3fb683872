/*
 * Tests SetExternalPVsActivity, which writes its dynamic inputs into named PVs of another process,
 * each by an operation. run() splits comma-separated names and operations and runs a fresh service
 * under task 51; values() reads back every PV's running value, so each test compares the whole
 * process.
 */
package com.torneno.gpt.ttk.smartservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.ProcessVariableInstance;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.SmartServiceContext;

import java.util.Arrays;

import org.junit.Test;

public class SetExternalPVsActivityTest {
    private final ServiceContext sc = ServiceContextFactory.getServiceContext("tester");
    private final ProcessExecutionService pes = ServiceLocator.getProcessExecutionService(sc);

    private void run(Long processId, String names, String operations, ActivityClassParameter... acps)
            throws SmartServiceException {
        SetExternalPVsActivity service = new SetExternalPVsActivity(new SmartServiceContext("tester", 51L));
        service.setProcessId(processId);
        service.setTargetPvNames(names.split(","));
        service.setOperations(operations.split(","));
        service.setDynamicInputs(Arrays.asList(acps));
        service.run();
    }

    private Object[] values(Long processId) {
        // From the first PV on, sorted ascending by id, which the assertions expect to match the
        // order given to startProcess.
        Object[] pvs = pes.getProcessVariablesPaging(processId, 0, -1, Constants.SORT_ORDER_ASCENDING,
                ProcessVariableInstance.SORT_BY_ID).getResults();
        Object[] values = new Object[pvs.length];
        for (int i = 0; i < pvs.length; i++) {
            values[i] = ((ProcessVariableInstance) pvs[i]).getRunningValue();
        }
        return values;
    }

    @Test
    public void runAppliesSetAppendAddAndSubtractAndWritesThePvs() throws Exception {
        Long processId = pes.startProcess(new ProcessVariableInstance("name", 3L, "old"),
                new ProcessVariableInstance("tags", 103L, new String[] {"a"}),
                new ProcessVariableInstance("count", 1L, 5L),
                new ProcessVariableInstance("ratio", 2L, 1.5),
                new ProcessVariableInstance("ids", 101L, new Long[] {1L}));
        // name: set to new. tags: [a] append [b, c] gives [a, b, c]. count: 5 add 2 gives 7.
        // ratio: 1.5 subtract 0.5 gives 1.0. ids: [1] append a lone number 2 gives [1, 2], so
        // append takes one element as well as a list.
        run(processId, "name,tags,count,ratio,ids", "set,append,add,subtract,append",
                new ActivityClassParameter("pvValue1", 3L, "new"),
                new ActivityClassParameter("pvValue2", 103L, new String[] {"b", "c"}),
                new ActivityClassParameter("pvValue3", 1L, 2L),
                new ActivityClassParameter("pvValue4", 2L, 0.5),
                new ActivityClassParameter("pvValue5", 1L, 2L));

        assertArrayEquals(new Object[] {"new", new String[] {"a", "b", "c"}, 7L, 1.0, new Long[] {1L, 2L}},
                values(processId));
    }

    @Test
    public void runWithTypeMismatchOrUnknownOperationThrowsAndLeavesThePvsAsTheyWere() {
        Long processId = pes.startProcess(new ProcessVariableInstance("count", 1L, 5L),
                new ProcessVariableInstance("name", 3L, "old"));

        // pvValue2 is a number (type 1) for name, a text PV, and only one operation comes for two
        // names; the run must throw.
        assertThrows(SmartServiceException.class, () -> run(processId, "count,name", "set",
                new ActivityClassParameter("pvValue1", 1L, 9L), new ActivityClassParameter("pvValue2", 1L, 3L)));
        // An operation outside set, append, add and subtract must throw too.
        assertThrows(SmartServiceException.class, () -> run(processId, "count", "multiply",
                new ActivityClassParameter("pvValue1", 1L, 9L)));
        // count is still 5 although its own pvValue1, 9, matched its type: no PV may be written
        // when any pair fails.
        assertArrayEquals(new Object[] {5L, "old"}, values(processId));
    }

    @Test
    public void setBetweenTwoCustomTypesCopiesThePvTypesFields() throws Exception {
        ServiceLocator.getTypeService(sc).registerType(501L, "street", "city");
        // 502 has the fields of 501 plus country.
        ServiceLocator.getTypeService(sc).registerType(502L, "street", "city", "country");
        Long processId = pes.startProcess(new ProcessVariableInstance("address", 501L, new Object[] {"x", "y"}));
        // The PV keeps its own type: street and city are filled from the 502 value, and Norway,
        // with no field to go to, is dropped.
        run(processId, "address", "set",
                new ActivityClassParameter("pvValue1", 502L, new Object[] {"Main St", "Oslo", "Norway"}));

        assertArrayEquals(new Object[] {new Object[] {"Main St", "Oslo"}}, values(processId));
    }
}
