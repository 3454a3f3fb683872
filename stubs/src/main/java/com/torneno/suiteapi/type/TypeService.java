// Stand-in for the BPM host's API, which can't be had here: only the members that the plug-ins call.
package com.torneno.suiteapi.type;

import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

/**
 * Types by id: 1 number (Long), 2 decimal (Double), 3 text (String), each id plus 100 a list of it
 * (103 is String[]), and the custom types registered above 500, whose values are Object[] of fields.
 */
public class TypeService {
    private static final long LIST = 100;
    private static final Map<Long, Class<?>> ELEMENT_CLASSES = Map.of(1L, Long.class, 2L, Double.class, 3L, String.class);

    private final Map<Long, String[]> customTypes = new HashMap<Long, String[]>();

    /** Host setup: a custom type with these fields. */
    public synchronized void registerType(Long type, String... fieldNames) {
        customTypes.put(type, fieldNames);
    }

    public Datatype getDatatypeProperties(Long type) throws InvalidTypeException {
        return getType(type);
    }

    public synchronized Datatype getType(Long type) throws InvalidTypeException {
        if (customTypes.containsKey(type)) {
            return new Datatype(false, customTypes.get(type), type);
        }
        if (elementClass(type) == null) {
            throw new InvalidTypeException("Unknown type " + type);
        }
        return new Datatype(type > LIST, new String[0], type > LIST ? type - LIST : type);
    }

    /** The value as the given type, converted element by element; as it is for the same type. */
    public TypedValue cast(Long type, TypedValue tv) throws InvalidTypeException {
        if (type.equals(tv.getInstanceType())) {
            return tv;
        }
        Class<?> element = elementClass(type);
        Object value = tv.getValue();
        if (element == null || elementClass(tv.getInstanceType()) == null
                || value != null && value.getClass().isArray() != type > LIST) {
            throw new InvalidTypeException("Cannot cast type " + tv.getInstanceType() + " to type " + type);
        }
        try {
            if (value == null || type < LIST) {
                return new TypedValue(type, convert(value, element));
            }
            Object[] from = (Object[]) value;
            Object[] to = (Object[]) Array.newInstance(element, from.length);
            for (int i = 0; i < from.length; i++) {
                to[i] = convert(from[i], element);
            }
            return new TypedValue(type, to);
        } catch (NumberFormatException e) {
            throw new InvalidTypeException("Cannot cast " + e.getMessage() + " to type " + type);
        }
    }

    private static Class<?> elementClass(Long type) {
        return type == null ? null : ELEMENT_CLASSES.get(type > LIST ? type - LIST : type);
    }

    private static Object convert(Object value, Class<?> element) {
        if (value == null || element == String.class) {
            return value == null ? null : value.toString();
        }
        return element == Long.class ? (Object) Long.valueOf(value.toString()) : Double.valueOf(value.toString());
    }
}
