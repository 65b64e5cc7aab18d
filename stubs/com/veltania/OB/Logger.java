// Stand-in for the host ORB's Logger type (the host ORB can't be had).
package com.veltania.OB;

public interface
Logger
    { }
