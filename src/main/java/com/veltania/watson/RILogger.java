/*
 * Renders a PortableInterceptor RequestInfo as indented text into an in-memory buffer and passes
 * the buffered text to a WLogger in one call. The constructor builds a CDR codec and resolves the
 * DynAnyFactory. It then wires a PrintWriter over a ByteArrayOutputStream into an AnyWriter.
 * Interceptors call displayRequestInfo, may add their own lines through out_, and finish with
 * logTraceOutput, which sends the buffer and clears it. The buffer, writer and AnyWriter are
 * shared per instance, so one interception's text has to be sent before the next display starts,
 * or the two are logged together.
 */
package com.veltania.watson;

import com.veltania.OB.IORUtil;
import com.veltania.OB.WLogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.ParameterMode;
import org.omg.CORBA.TypeCode;
import org.omg.Dynamic.Parameter;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynAnyFactoryHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.Encoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.RequestInfo;

public class
RILogger
    {
    /**
     * Service context id dumped by displayRequestInfo at log level 2 and above; the server
     * interceptor also decodes this context as the call stack.
     */
    protected final int REQUEST_CONTEXT_ID = 100;
        
    /**
     * Service context id dumped from the reply at log level 2 and above.
     */
    protected final int REPLY_CONTEXT_ID = 101;

    /**
     * The server interceptor writes its extra lines through this same writer, so they land in the
     * same buffer.
     */
    protected AnyWriter out_;

    /**
     * Built in the constructor for CDR encapsulation 1.0; the server interceptor uses it to decode
     * the call stack context.
     */
    protected Codec cdrCodec_;
    
    /**
     * Slot id passed in by the initializer; displayRequestInfo reads it, and the server
     * interceptor writes it.
     */
    protected int mySlotId_;
    
    private WLogger logger_;
    
    private ByteArrayOutputStream bos_;
    
    private PrintWriter pw_;
    
    protected void
    logTraceOutput(String msg)
    	{
        // The first argument is the caller's label, such as "receive request"; the second is
        // everything written since the last reset. The reset gives the next interception an empty
        // buffer; without it, each trace would repeat all earlier ones.
        logger_.trace(msg, bos_.toString());
        bos_.reset();
    	}
    
    /**
     * Each attribute is fetched before its label is printed. When the current interception point
     * doesn't offer an attribute, the call raises BAD_INV_ORDER (or NO_RESOURCES when the ORB
     * can't supply it). The empty handlers then leave out that section, and no half-written line
     * is left behind.
     */
    protected void
    displayRequestInfo(
            RequestInfo ri,
            int logLevel)
        {
        out_.getWriter().println();
        long id = ri.request_id();
        out_.skip();
        out_.getWriter().println("request id = " + id);
        String op = ri.operation();
        out_.skip();
        out_.getWriter().println("operation = " + op);
        
        try
            {
            Parameter arg[] = ri.arguments();
            out_.skip();
            out_.getWriter().print("arguments = ");
            if (arg.length == 0)
                out_.getWriter().print("(no arguments)");
            else
                {
                // down() and up() are paired around the argument list, which has one line per
                // argument, each prefixed by its direction.
                out_.down();
                for (int i = 0; i < arg.length; i++)
                    {
                    out_.getWriter().println();
                    if (arg[i].mode == ParameterMode.PARAM_IN)
	                    {
	                    out_.skip();
	                    out_.getWriter().print("in ");
	                    }
	                else if (arg[i].mode == ParameterMode.PARAM_OUT)
	                    {
	                    out_.skip();
	                    out_.getWriter().print("out ");
	                    }
	                else
	                    {
	                    // Any mode other than in or out, that is PARAM_INOUT, is labelled "inout".
	                    out_.skip();
	                    out_.getWriter().print("inout ");
	                    }
                    
                    out_.print(arg[i].argument);
                    }
                out_.up();
                }
            // Ends the arguments line in both branches; the empty case printed "(no arguments)"
            // without a newline.
            out_.getWriter().println();
            }
        catch (BAD_INV_ORDER e)
            { }
        catch (NO_RESOURCES e)
            { }
        
        try
            {
            TypeCode tk[] = ri.exceptions();
            out_.skip();
            out_.getWriter().print("exceptions = ");
            // Unlike the arguments section, the empty case ends its own line here.
            if (tk.length == 0)
                out_.getWriter().println("(no exceptions)");
            else
                {
                out_.getWriter().println();
                out_.down();
                for (int i = 0; i < tk.length; i++)
                    out_.print(tk[i]);
                out_.up();
                }
            }
        catch (BAD_INV_ORDER e)
            { }
        catch (NO_RESOURCES e)
            { }
        
        try
            {
            Any result = ri.result();
            out_.skip();
            out_.getWriter().print("result = ");
            out_.print(result);
            out_.getWriter().println();
            }
        catch (BAD_INV_ORDER e)
            { }
        catch (NO_RESOURCES e)
            { }
        
        boolean resp_expected = ri.response_expected();
        out_.skip();
        out_.getWriter().print("response expected = ");
        if (resp_expected)
            out_.getWriter().print("true");
        else
            out_.getWriter().print("false");
        out_.getWriter().println();
        
        try {
        	// Only BAD_INV_ORDER is caught, since reply_status exists only once an outcome is
        	// known. A normal reply prints SUCCESSFUL; a value outside the five constants checked
        	// prints UNKNOWN_REPLY_STATUS.
        	short reply_status = ri.reply_status();
        
	        out_.skip();
	        out_.getWriter().print("reply status = ");
	        if (reply_status == org.omg.PortableInterceptor.SUCCESSFUL.value)
	            out_.getWriter().print("SUCCESSFUL");
	        else if (reply_status == org.omg.PortableInterceptor.SYSTEM_EXCEPTION.value)
	            out_.getWriter().print("SYSTEM_EXCEPTION");
	        else if (reply_status == org.omg.PortableInterceptor.USER_EXCEPTION.value)
	            out_.getWriter().print("USER_EXCEPTION");
	        else if (reply_status == org.omg.PortableInterceptor.LOCATION_FORWARD.value)
	            out_.getWriter().print("LOCATION_FORWARD");
	        else if (reply_status == org.omg.PortableInterceptor.TRANSPORT_RETRY.value)
	            out_.getWriter().print("TRANSPORT_RETRY");
	        else
	            out_.getWriter().print("UNKNOWN_REPLY_STATUS");
	        out_.getWriter().println();
	        }
        catch (BAD_INV_ORDER e) 
            { }

        // Level 1 stops after the reply status; level 2 and higher add the slot and both service
        // contexts.
        if (logLevel > 1)
        	{
        	try {
        		// InvalidSlot leaves out the slot section when mySlotId_ isn't a slot allocated
        		// for this ORB.
        		Any slotData = ri.get_slot(mySlotId_); 
	        	out_.skip();
	        	out_.getWriter().println("slot data " + mySlotId_ + " = ");
		            out_.down();
		            out_.skip(); out_.print(slotData); out_.getWriter().println();
		            out_.up();
				}
			catch (InvalidSlot e) { }
            try {
            		// BAD_PARAM means the request carries no context with this id; BAD_INV_ORDER
            		// means request contexts can't be read at this point.
            		ServiceContext rsc = ri.get_request_service_context(REQUEST_CONTEXT_ID);
            		out_.skip();
            		out_.getWriter().println("request service context " + REQUEST_CONTEXT_ID + " = ");
            		out_.getWriter().print(IORUtil.dump_octets(rsc.context_data, 0, rsc.context_data.length));
            		// dump_octets output goes through print, which the autoflushing PrintWriter
            		// doesn't flush. The explicit flush puts the dump into bos_ even if no println
            		// follows before logTraceOutput reads it.
            		out_.getWriter().flush();
            }            
            catch (BAD_INV_ORDER e) { }
            catch (BAD_PARAM e) { }
            
            try {
            		// Same pattern for the reply side; before a reply exists, this access raises
            		// BAD_INV_ORDER.
            		ServiceContext rsc = ri.get_reply_service_context(REPLY_CONTEXT_ID);
            		out_.skip();
            		out_.getWriter().println("reply service context " + REPLY_CONTEXT_ID + " = ");
            		out_.getWriter().print(IORUtil.dump_octets(rsc.context_data, 0, rsc.context_data.length));
            		out_.getWriter().flush();
            }            
            catch (BAD_INV_ORDER e) { }
            catch (BAD_PARAM e) { }
            }
        }
    
	/**
	 * Throws a RuntimeException with no message in four cases: the codec factory is null, CDR
	 * encapsulation 1.0 is unknown, the DynAnyFactory can't be resolved, or it can't be narrowed.
	 * Any of these aborts construction of the interceptor that owns this logger.
	 */
	public
    RILogger(ORBInitInfo info, int slotId, WLogger logger)
        {
        mySlotId_ = slotId;
        logger_ = logger;
        
        CodecFactory codecFactory = info.codec_factory();
        if (codecFactory == null)
            {
            throw new RuntimeException();
            }

        Encoding encoding = new Encoding();
        encoding.major_version = 1;
        encoding.minor_version = 0;
        encoding.format = org.omg.IOP.ENCODING_CDR_ENCAPS.value;

        try
            {
            cdrCodec_ = codecFactory.create_codec(encoding);
            }
        catch (UnknownEncoding e)
            {
            throw new RuntimeException();
            }
        if (cdrCodec_ == null)
            throw new RuntimeException();
            
        DynAnyFactory factory = null;
        try
            {
            // InvalidName means the ORB has no DynAnyFactory reference; BAD_PARAM from narrow
            // means the object isn't one.
            org.omg.CORBA.Object obj = info.resolve_initial_references("DynAnyFactory");
            factory = DynAnyFactoryHelper.narrow(obj);
            }
        catch (InvalidName e)
            {
            throw new RuntimeException();
            }
        catch (BAD_PARAM e)
            {
            throw new RuntimeException();
            }
            
        // Print on a ByteArrayOutputStream so we can display everything
        // to the trace file in a single call to trace
       bos_ = new ByteArrayOutputStream();
       // Autoflush is on, so each println reaches bos_ at once; print output stays in the writer
       // until a println or flush.
       pw_ = new PrintWriter(bos_, true);
       out_ = new AnyWriter(pw_, factory);
	   }
    }
