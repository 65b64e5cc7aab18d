// Stand-in for the host ORB's ORB class (the host ORB can't be had): it wraps the JacORB ORB
// that does the real work and gives the plug-in the members it calls.
package com.veltania.CORBA;

import com.veltania.OB.Logger;
import com.veltania.OB.WLogger;

import java.util.Properties;

import org.jacorb.config.Configuration;

public class
ORB
    {
    private final org.jacorb.orb.ORB orb_;

    /**
     * Writes each entry to standard output.
     */
    private final WLogger logger_ = new WLogger()
        {
        public void
        trace(String category, String message)
            { System.out.println("[ " + category + " ] " + message); }

        public void
        warning(String message)
            { System.out.println("[ warning ] " + message); }
        };

    public
    ORB(org.jacorb.orb.ORB orb)
        { orb_ = orb; }

    /**
     * The properties given to ORB.init, as JacORB's configuration holds them.
     */
    public Properties
    properties()
        {
        Configuration config = orb_.getConfiguration();
        Properties properties = new Properties();
        for (String name : config.getAttributeNamesWithPrefix(""))
            properties.setProperty(name, config.getAttribute(name, ""));
        return properties;
        }

    public Logger
    logger()
        { return logger_; }
    }
