// Stand-in for Firestore's FieldValue, part of the in-memory Firestore in stubs/: each one turns
// a field's old value into its new one when the write is applied.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.UnaryOperator;

public final class FieldValue
{
    private final UnaryOperator<Object> transform;

    private FieldValue(UnaryOperator<Object> transform)
    {
        this.transform = transform;
    }

    public static FieldValue increment(long value)
    {
        return new FieldValue(old -> old instanceof Double ? (Object)((Double)old + value) : (Object)((old instanceof Long ? (Long)old : 0L) + value));
    }

    public static FieldValue increment(double value)
    {
        return new FieldValue(old -> old instanceof Number ? ((Number)old).doubleValue() + value : value);
    }

    public static FieldValue arrayUnion(Object... elements)
    {
        return new FieldValue(old ->
        {
            ArrayList<Object> list = list(old);
            for(Object element : elements)
            {
                Object value = apply(element, null);
                if(list.stream().noneMatch(e -> Query.compare(e, value) == 0))
                {
                    list.add(value);
                }
            }
            return list;
        });
    }

    public static FieldValue arrayRemove(Object... elements)
    {
        return new FieldValue(old ->
        {
            ArrayList<Object> list = list(old);
            for(Object element : elements)
            {
                Object value = apply(element, null);
                list.removeIf(e -> Query.compare(e, value) == 0);
            }
            return list;
        });
    }

    public static FieldValue serverTimestamp()
    {
        return new FieldValue(old -> new Timestamp(new Date()));
    }

    private static ArrayList<Object> list(Object old)
    {
        return old instanceof List ? new ArrayList<Object>((List<?>)old) : new ArrayList<Object>();
    }

    /**
     * The value stored for a written one, as Firestore keeps it: Integer as Long, Date as Timestamp,
     * a List as an ArrayList of such values, a FieldValue applied to the field's old value.
     */
    static Object apply(Object value, Object old)
    {
        if(value instanceof FieldValue)
        {
            return ((FieldValue)value).transform.apply(old);
        }
        if(value instanceof Integer)
        {
            return ((Integer)value).longValue();
        }
        if(value instanceof Date)
        {
            return new Timestamp((Date)value);
        }
        if(value instanceof List)
        {
            ArrayList<Object> list = new ArrayList<Object>();
            for(Object element : (List<?>)value)
            {
                list.add(apply(element, null));
            }
            return list;
        }
        return value;
    }
}
