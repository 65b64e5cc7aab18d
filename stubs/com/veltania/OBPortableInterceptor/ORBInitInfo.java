// Stand-in for the host ORB's ORBInitInfo (the host ORB can't be had): it gives the ORB.
package com.veltania.OBPortableInterceptor;

import com.veltania.CORBA.ORB;

public interface
ORBInitInfo
    {
    ORB
    orb();
    }
