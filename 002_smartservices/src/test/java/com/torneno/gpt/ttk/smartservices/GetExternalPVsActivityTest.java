/*
 * Tests GetExternalPVsActivity, which copies PVs of another process into its dynamic inputs.
 * service() starts a fresh process with count (number 5) and tags (text list a, b) and gives two
 * empty ACPs, pvValue1 (text list) and pvValue2 (number); the names passed choose which PV fills
 * each ACP.
 */
package com.torneno.gpt.ttk.smartservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.ProcessVariableInstance;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.SmartServiceContext;

import java.util.Arrays;

import org.junit.Test;

public class GetExternalPVsActivityTest {
    private final ProcessExecutionService pes =
            ServiceLocator.getProcessExecutionService(ServiceContextFactory.getServiceContext("tester"));

    private GetExternalPVsActivity service(Long taskId, String... targetPvNames) {
        Long processId = pes.startProcess(new ProcessVariableInstance("count", 1L, 5L),
                new ProcessVariableInstance("tags", 103L, new String[] {"a", "b"}));
        GetExternalPVsActivity service = new GetExternalPVsActivity(new SmartServiceContext("tester", taskId));
        service.setProcessId(processId);
        service.setTargetPvNames(targetPvNames);
        service.setDynamicInputs(Arrays.asList(new ActivityClassParameter("pvValue1", 103L, null),
                new ActivityClassParameter("pvValue2", 1L, null)));
        return service;
    }

    @Test
    public void runCopiesTheNamedPvsIntoTheAcpsInOrderAndSavesThem() throws Exception {
        // tags fills pvValue1 and count fills pvValue2: the order of the names, not of the
        // process's PVs, decides where each value lands.
        service(41L, "tags", "count").run();

        ActivityClassParameter[] saved = pes.getSavedActivityParameters(41L);
        assertArrayEquals(new String[] {"a", "b"}, (String[]) saved[0].getValue());
        assertEquals(5L, saved[1].getValue());
    }

    @Test
    public void runWithUnknownPvNameThrowsAndSavesNothing() {
        GetExternalPVsActivity service = service(42L, "count", "missing");

        // missing is no PV of the process, so run() throws, and nothing is saved for task 42, not
        // even count, which was found first.
        assertThrows(SmartServiceException.class, service::run);
        assertNull(pes.getSavedActivityParameters(42L));
    }
}
