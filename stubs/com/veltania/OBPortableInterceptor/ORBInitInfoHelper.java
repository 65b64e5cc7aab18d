// Stand-in for the host ORB's ORBInitInfo helper (the host ORB can't be had): it wraps the JacORB
// ORB behind JacORB's ORBInitInfo.
package com.veltania.OBPortableInterceptor;

import com.veltania.CORBA.ORB;

import org.jacorb.orb.portableInterceptor.ORBInitInfoImpl;

public final class
ORBInitInfoHelper
    {
    public static ORBInitInfo
    narrow(org.omg.PortableInterceptor.ORBInitInfo info)
        {
        ORB orb = new ORB(((ORBInitInfoImpl) info).getORB());
        return () -> orb;
        }
    }
