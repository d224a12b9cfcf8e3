// Stand-in for Firebase's Timestamp, part of the in-memory Firestore in stubs/: a point in time
// to the millisecond.
package com.google.firebase;

import java.util.Date;

public final class Timestamp implements Comparable<Timestamp>
{
    private final long millis;

    public Timestamp(Date date)
    {
        millis = date.getTime();
    }

    public Date toDate()
    {
        return new Date(millis);
    }

    @Override
    public int compareTo(Timestamp other)
    {
        return Long.compare(millis, other.millis);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Timestamp && ((Timestamp)other).millis == millis;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(millis);
    }
}
