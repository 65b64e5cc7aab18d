/*
 * Traces requests at every server interception point. At each point it writes the request through
 * RILogger, adds server-only attributes, and sends the buffered text to the logger, labelled with
 * the point's name. At receive_request_service_contexts it also builds a call stack. It decodes
 * the list of operation names from the incoming service context, appends this operation, stores
 * the result in the shared slot and prints it. Nothing is written when the log level is 0 or less.
 */
package com.veltania.watson;

import com.veltania.OB.IORUtil;
import com.veltania.OB.WLogger;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

final class
SRILogger_impl
    extends LocalObject
    implements ServerRequestInterceptor
    {
   	/**
   	 * Owns the buffer and AnyWriter that every method here writes into.
   	 */
   	private RILogger riLogger_;

    /**
     * Level 1 logs the basic attributes; 2 adds the slot and service contexts; 3 and above add the
     * object and adapter ids.
     */
    private int logLevel_;
    
 	/**
 	 * Writes RILogger's generic attributes first, then sending_exception (readable only while an
 	 * exception is being sent), then the ids at level 3 and above, then the target interface. The
 	 * text stays in the buffer; callers send it.
 	 */
 	private void
    displayServerRequestInfo(ServerRequestInfo ri)
	    {
	    AnyWriter out = riLogger_.out_;    
	    riLogger_.displayRequestInfo(ri, logLevel_);
	    
	    try
	        {
	        Any exception = ri.sending_exception();
	        out.skip();
	        out.getWriter().println("sending exception = ");
	        out.down();
	        out.skip(); out.print(exception);
	        out.getWriter().println();
	        out.up();
	        }
	    catch (BAD_INV_ORDER e)
	        { }	  
	    
	    if (logLevel_ > 2)
	    	{
		    try
		        {
		        out.skip();
		        out.getWriter().println("object id = ");
		        out.getWriter().print(IORUtil.dump_octets(ri.object_id(), 0, ri.object_id().length));
		        out.getWriter().flush();
		        }
		    catch (BAD_INV_ORDER e)
		        { }
		    
	        try
	            {
	            out.skip();
	            out.getWriter().println("adapter id = ");
	            out.getWriter().print(IORUtil.dump_octets(ri.adapter_id(), 0, ri.adapter_id().length));
		        out.getWriter().flush();
	            }
	        catch (BAD_INV_ORDER e)
	            { }
	    	}

        try
            {
            // BAD_INV_ORDER drops this line at points where the interface isn't available yet.
            String id = ri.target_most_derived_interface();
            out.skip();
            out.getWriter().println("target most derived interface = " + id);
            }
        catch (BAD_INV_ORDER e) { }
	    }
    
    public
    SRILogger_impl(ORBInitInfo info, int slotId, int logLevel, WLogger logger)
        {
        // Each instance builds its own RILogger, so this interceptor's buffer isn't shared with
        // any other interceptor.
        riLogger_ = new RILogger(info, slotId, logger);
        logLevel_ = logLevel;
        }

    public void
    destroy()
        { }

    /**
     * A fixed name, so registering a second instance with the same ORB raises DuplicateName in the
     * initializer.
     */
    public String
    name()
        { return "com.veltania.watson.SRILogger_impl"; }
        
    public void
    receive_request_service_contexts(
        ServerRequestInfo ri)
        throws ForwardRequest
        {
    	if (logLevel_ > 0)
	        {
	        AnyWriter out = riLogger_.out_;        
	        // The display runs before set_slot below, so at level 2 the slot printed here doesn't
	        // yet hold the stack built in this method.
	        displayServerRequestInfo(ri);
	    	    
	        String current_stack[];
	        
	        try
	            {
	            // BAD_PARAM when the request has no context with this id; the handler below then
	            // starts a new stack.
	            ServiceContext ctx = ri.get_request_service_context(riLogger_.REQUEST_CONTEXT_ID);
	            
				// Extract context seen for this request
				Any in_any = null;
				try {
					// A type or format mismatch, or data that can't be unmarshalled, leaves in_any null.
					in_any = riLogger_.cdrCodec_.decode_value(ctx.context_data, CallStackHelper.type());
				} catch (TypeMismatch e1) { } 
				catch (FormatMismatch e1) { }
				catch (MARSHAL e1) { }
				
				// In our protocol the ctx.context_data is an
				// any of type CallStack
				String context[] = null;
				try {
					// extract can throw BAD_OPERATION if the Any holds another type; context then
					// stays null.
					if (in_any != null)
						context = CallStackHelper.extract(in_any);
				} catch (BAD_OPERATION e1) { }
				
	            // Insert ourselves into the request
				//
				if (context != null)
					{
					// One extra cell is left for this operation: incoming ["a","b"] gives three
					// cells, and the last is filled below.
					current_stack = new String[context.length + 1];
		            System.arraycopy(context, 0, current_stack, 0, context.length);
		            }
		        else
		        	// A context that can't be read counts as none.
		        	current_stack = new String[1];
	            }
	        catch(BAD_PARAM e)
	            {
	            // our service context is not there, we are the first interceptor
	            current_stack = new String[1];
	            }

			// Fills the last cell in every branch; with no readable context, the stack holds only
			// this operation.
			current_stack[current_stack.length - 1] = ri.operation();
			
			// Wrap the current stack in an any for the slot
			Any context_any_out = ORB.init().create_any();
			CallStackHelper.insert(context_any_out, current_stack);
			
	        // Store our data
	        try {
	        	// The slot carries the stack to later points of this request; InvalidSlot drops it
	        	// silently.
	        	ri.set_slot(riLogger_.mySlotId_, context_any_out);
	        	} catch (InvalidSlot e) { }

            // Print our data
            out.skip();
            out.getWriter().println("stack =");
            out.down();
            for (int j = 0; j < current_stack.length; j++)
                {
                // Numbered from 1 with a tab, so the example above with operation "c" prints
                // entries 1 to 3: a, b, c.
                out.skip(); out.getWriter().println((j+1) + ".\t" + current_stack[j]);
                }
            out.up();
	    	
			// Sends the request display and the stack as one trace entry, then empties the buffer.
			riLogger_.logTraceOutput("receive request service contexts");
	        }
        }

    public void
    receive_request(
        ServerRequestInfo ri)
        throws ForwardRequest
        {
        // Each remaining point follows the same pattern: display, then send under a label naming
        // the point.
        if (logLevel_ > 0)
	        {
	        displayServerRequestInfo(ri);      
			riLogger_.logTraceOutput("receive request");
		    }
        }

    public void
    send_reply(
        ServerRequestInfo ri)
        {
        if (logLevel_ > 0)
	        {
	        displayServerRequestInfo(ri);      
			riLogger_.logTraceOutput("send reply");
	        }
        }

    public void
    send_exception(
        ServerRequestInfo ri)
        throws ForwardRequest
        {
        if (logLevel_ > 0)
	        {
	        // This is the point where sending_exception is readable, so its section appears in
	        // this trace.
	        displayServerRequestInfo(ri);            	
			riLogger_.logTraceOutput("send exception");
	        }
        }

    public void
    send_other(ServerRequestInfo ri)
    	throws ForwardRequest
    	{
        if (logLevel_ > 0)
	        {
	        displayServerRequestInfo(ri);      
			riLogger_.logTraceOutput("send other");
	        }
    	}

    }
