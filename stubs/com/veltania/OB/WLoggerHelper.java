// Stand-in for the host ORB's WLogger helper (the host ORB can't be had).
package com.veltania.OB;

import org.omg.CORBA.BAD_OPERATION;

public final class
WLoggerHelper
    {
    public static WLogger
    narrow(Logger logger)
        {
        if (logger == null || logger instanceof WLogger)
            return (WLogger) logger;
        throw new BAD_OPERATION();
        }
    }
