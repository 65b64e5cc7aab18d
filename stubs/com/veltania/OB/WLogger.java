// Stand-in for the host ORB's writable Logger (the host ORB can't be had).
package com.veltania.OB;

public interface
WLogger
    extends Logger
    {
    void
    trace(String category, String message);

    void
    warning(String message);
    }
