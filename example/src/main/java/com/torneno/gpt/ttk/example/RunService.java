/*
 * Runs one smart service from the command line and prints what it did. args[0] picks the service;
 * each further arg becomes an input, a PV or an ACP; the process is started from the PVs, and then
 * run() is called. An unknown service exits with 2 and a SmartServiceException with 1; after a
 * successful run the outputs are printed by name, then the ACPs saved for task 1, then the
 * process's PVs.
 */
package com.torneno.gpt.ttk.example;

import com.torneno.gpt.ttk.docs.ParseCSVDocument;
import com.torneno.gpt.ttk.docs.ParseCSVDocument2;
import com.torneno.gpt.ttk.smartservices.GetExternalPVsActivity;
import com.torneno.gpt.ttk.smartservices.SetExternalPVsActivity;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.ProcessVariableInstance;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Does the host's part, on the stand-in in stubs/, for one run of a smart service:
 * {@code SERVICE NAME=VALUE ...}, where NAME is an input's {@code @Name}, {@code pv.NAME} a PV of
 * process 1, started before the run, and any other NAME a dynamic input (ACP).
 */
public class RunService {
    private static final String USERNAME = "admin";
    private static final Long TASK_ID = 1L;

    public static void main(String[] args) throws Exception {
        ServiceContext sc = ServiceContextFactory.getServiceContext(USERNAME);
        ProcessExecutionService pes = ServiceLocator.getProcessExecutionService(sc);
        TypeService ts = ServiceLocator.getTypeService(sc);
        ContentService cs = new ContentService();
        SmartServiceContext ctx = new SmartServiceContext(USERNAME, TASK_ID);

        AppianSmartService service;
        // No args at all gives the empty string and so the usage message.
        switch (args.length > 0 ? args[0] : "") {
            case "ParseCSVDocument": service = new ParseCSVDocument(ctx, cs, ts, pes); break;
            case "ParseCSVDocument2": service = new ParseCSVDocument2(ctx, cs, ts, pes); break;
            case "GetExternalPVsActivity": service = new GetExternalPVsActivity(ctx); break;
            case "SetExternalPVsActivity": service = new SetExternalPVsActivity(ctx); break;
            default:
                System.err.println("usage: SERVICE NAME=VALUE ..., SERVICE one of ParseCSVDocument, "
                        + "ParseCSVDocument2, GetExternalPVsActivity, SetExternalPVsActivity");
                System.exit(2);
                // Never reached after exit, but the compiler needs it: without it service might be
                // unassigned below.
                return;
        }

        Map<String, Method> setters = new HashMap<String, Method>();
        // Public @Input methods, inherited ones included, keyed by their @Name; each must also
        // carry @Name, whose value is the NAME used on the command line.
        for (Method m : service.getClass().getMethods()) {
            if (m.isAnnotationPresent(Input.class)) {
                setters.put(m.getAnnotation(Name.class).value(), m);
            }
        }
        List<ProcessVariableInstance> pvs = new ArrayList<ProcessVariableInstance>();
        List<ActivityClassParameter> acps = new ArrayList<ActivityClassParameter>();
        // args[0] is the service, so only the rest are pairs; an arg with no '=' makes
        // substring(0, -1) throw.
        for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
            String name = arg.substring(0, arg.indexOf('='));
            String value = arg.substring(arg.indexOf('=') + 1);
            Method setter = setters.get(name);
            if (setter != null) {
                // CSV_Document is given as a file path: the file is stored as a document and the
                // setter gets its id.
                setter.invoke(service, name.equals("CSV_Document") ? cs.addDocument(value)
                        : input(setter.getParameterTypes()[0], value));
            } else if (name.startsWith("pv.")) {
                TypedValue tv = typed(value, ts);
                pvs.add(new ProcessVariableInstance(name.substring(3), tv.getInstanceType(), tv.getValue()));
            } else {
                TypedValue tv = typed(value, ts);
                acps.add(new ActivityClassParameter(name, tv.getInstanceType(), tv.getValue()));
            }
        }
        // Started only after the loop so that every pv. arg is in it; the id is used below only to
        // print the PVs.
        Long processId = pes.startProcess(pvs.toArray(new ProcessVariableInstance[0]));
        service.setDynamicInputs(acps);

        try {
            service.run();
        } catch (SmartServiceException e) {
            // Printed with its cause's message; exit 1 comes before any outputs are printed.
            System.err.println(e + (e.getCause() == null ? "" : ", caused by: " + e.getCause().getMessage()));
            System.exit(1);
        }

        // Outputs are the public no-arg @Name methods; the TreeMap prints them sorted by name.
        Map<String, Object> outputs = new TreeMap<String, Object>();
        for (Method m : service.getClass().getMethods()) {
            if (m.isAnnotationPresent(Name.class) && m.getParameterCount() == 0) {
                outputs.put(m.getAnnotation(Name.class).value(), m.invoke(service));
            }
        }
        for (Map.Entry<String, Object> output : outputs.entrySet()) {
            System.out.println(output.getKey() + " = " + text(output.getValue()));
        }
        ActivityClassParameter[] saved = pes.getSavedActivityParameters(TASK_ID);
        System.out.println("-- ACPs saved for task " + TASK_ID);
        // null means nothing was saved for the task, and no lines are printed.
        print(saved == null ? new NamedTypedValue[0] : saved);
        System.out.println("-- PVs of process " + processId);
        print((NamedTypedValue[]) pes.getProcessVariablesPaging(processId, 0, -1,
                Constants.SORT_ORDER_ASCENDING, ProcessVariableInstance.SORT_BY_ID).getResults());
    }

    /**
     * Long parses (NumberFormatException on anything else), Boolean is true only for true in any
     * case, String[] splits on commas so a,b gives {a, b}, and any other type gets the string.
     */
    private static Object input(Class<?> type, String value) {
        if (type == Long.class) {
            return Long.valueOf(value);
        }
        if (type == Boolean.class) {
            return Boolean.valueOf(value);
        }
        return type == String[].class ? value.split(",") : value;
    }

    /**
     * A whole number is a number (type 1), another number a decimal (2), anything else text (3);
     * [a,b,c] is a list (type + 100) typed by its elements, and [] an empty list of text.
     */
    private static TypedValue typed(String value, TypeService ts) throws InvalidTypeException {
        boolean list = value.startsWith("[") && value.endsWith("]");
        // [] needs its own case: splitting its empty inside would give one empty part, typed text.
        // Limit -1 keeps empty parts, so [a,] has a last part "", which is text.
        String[] parts = !list ? new String[] {value}
                : value.length() == 2 ? new String[0] : value.substring(1, value.length() - 1).split(",", -1);
        // Starts at 1 so max keeps the widest kind seen, number 1 < decimal 2 < text 3; [] has no
        // parts and stays text.
        long type = parts.length == 0 ? 3 : 1;
        for (String part : parts) {
            // For [1,2.5], 1 gives 1 and 2.5 gives 2, so the list is cast to 102; -3. and .5 count
            // as decimals, 1e5 as text.
            type = Math.max(type, part.matches("-?\\d+") ? 1 : part.matches("-?(\\d+\\.\\d*|\\.\\d+)") ? 2 : 3);
        }
        // The value goes in as text (3) or a text list (103), and the type service converts it to
        // the chosen type.
        return list ? ts.cast(type + 100, new TypedValue(103L, parts)) : ts.cast(type, new TypedValue(3L, value));
    }

    private static void print(NamedTypedValue[] ntvs) {
        for (NamedTypedValue ntv : ntvs) {
            System.out.println(ntv.getName() + " = " + text(ntv.getValue()));
        }
    }

    private static String text(Object value) {
        // deepToString shows nested arrays, such as lists of custom-type values, by their
        // elements.
        return value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
    }
}
