/*
 * Configures and installs request-tracing interceptors during ORB initialization. pre_init narrows
 * the ORB's logger to a WLogger and reads the incoming and outgoing trace levels from the ORB
 * properties. post_init, which the ORB calls after pre_init, allocates one slot. It registers a
 * client interceptor when the out level is positive and a server interceptor when the in level is
 * positive. Both levels start at 0, so without these properties nothing is registered.
 */
package com.veltania.watson;

import com.veltania.CORBA.ORB;
import com.veltania.OB.Assert;
import com.veltania.OB.Logger;
import com.veltania.OB.WLogger;
import com.veltania.OB.WLoggerHelper;
import com.veltania.OBPortableInterceptor.ORBInitInfoHelper;

import java.util.Properties;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public final class
RIORBInitializer_impl
    extends LocalObject
    implements ORBInitializer
{
    /**
    * the log level for incoming requests
    */
	private int logLevelIn_;
	
    /**
    * the log level for outgoing requests
    */
	private int logLevelOut_;
	
    /**
    * the current ORB properties
    */
    private Properties properties_;
    
    /**
    * the Logger for this module
    */
    private WLogger logger_;

    /**
     * Zero disables tracing in that direction.
     */
    public
    RIORBInitializer_impl()
        {
        logLevelOut_ = 0;
        logLevelIn_  = 0;
        }

	/**
	 * Reads the request trace levels from the ORB properties.
	 */
    public void
    pre_init(
        ORBInitInfo info)
        {
        // Narrowed to the com.veltania ORBInitInfo to reach orb(), which the standard interface
        // doesn't offer.
        com.veltania.OBPortableInterceptor.ORBInitInfo infoi =
            ORBInitInfoHelper.narrow(info);

        ORB orb = (ORB) infoi.orb();
        Assert._OB_assert(orb != null);

        Logger l = orb.logger();
        // If narrow throws BAD_OPERATION, logger_ stays null and the assertion below fails.
        try {
        	logger_ = WLoggerHelper.narrow(l);
        } catch (BAD_OPERATION e) { }
        Assert._OB_assert(logger_ != null);

        logger_.trace("Watson", "module initialization for ORB \"" + info.orb_id() + '\"');
        properties_ = orb.properties();
        Assert._OB_assert(properties_ != null);
    
        // load the log level from ooc.watson.trace.requests property
        //
        String logString = properties_.getProperty("ooc.watson.trace.requests");
        // The general property sets both directions; the two specific ones are read afterwards and
        // override it. For example, requests=1 with requests.out=3 gives in 1 and out 3. A
        // non-numeric value makes parseInt throw NumberFormatException out of pre_init.
        if (logString != null)
        	{
        	logLevelIn_  = Integer.parseInt(logString);
        	logLevelOut_ = Integer.parseInt(logString);
        	logger_.trace("Watson", "ooc.watson.trace.requests     : " + logString);
        	}
        
        logString = properties_.getProperty("ooc.watson.trace.requests.in");
        if (logString != null)
        	{
        	logLevelIn_  = Integer.parseInt(logString);
        	logger_.trace("Watson", "ooc.watson.trace.requests.in  : " + logString);
        	}
        
        logString = properties_.getProperty("ooc.watson.trace.requests.out");
        if (logString != null)
        	{
        	logLevelOut_ = Integer.parseInt(logString);
        	logger_.trace("Watson", "ooc.watson.trace.requests.out : " + logString);
        	}    	        
        }

    public void
    post_init(
        ORBInitInfo info)
        {
        // All RequestInterceptors use the same, global slot
        int slotId = info.allocate_slot_id();
        
        // Both interceptors are constructed whatever the levels are, so their constructors run
        // (and can throw) even when tracing is off; only registration depends on the level.
        ClientRequestInterceptor client =
            new CRILogger_impl(info, slotId, logLevelOut_, logger_);
                
        try
            {
            // DuplicateName arises when an interceptor of the same name is already registered; the
            // client case is only traced, while the server case is logged as a warning.
            if (logLevelOut_ > 0)
            	info.add_client_request_interceptor(client);
            }
        catch (DuplicateName e)
            {
            logger_.trace("Watson", "client_request_interceptor \"" + client.name()
            						+ '\"' + " already registered for ORB " 
            						+ '\"' + info.orb_id() + '\"');
            }

        ServerRequestInterceptor server =
            new SRILogger_impl(info, slotId, logLevelIn_, logger_);

        try
            {
            if (logLevelIn_ > 0)
            	info.add_server_request_interceptor(server);
            }
        catch (DuplicateName e)
            {
            logger_.warning("Watson: server_request_interceptor \"" + server.name()
            					+ '\"' + " already registered for ORB " 
            					+ '\"' + info.orb_id() + '\"');
            }
        }
        
}
