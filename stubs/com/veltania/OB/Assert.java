// Stand-in for the host ORB's assertion helper (the host ORB can't be had).
package com.veltania.OB;

import org.omg.CORBA.INTERNAL;

public final class
Assert
    {
    public static void
    _OB_assert(boolean condition)
        {
        if (!condition)
            throw new INTERNAL("assertion failed");
        }
    }
