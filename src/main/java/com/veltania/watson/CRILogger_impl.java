/*
 * Traces a client's outgoing requests and forwards the caller's call stack to the server. At each
 * interception point, when logLevel_ is positive, the request is written through a RILogger this
 * object owns, by displayClientRequestInfo, and the entry is closed with logTraceOutput under the
 * point's name. send_request also reads the CallStack held in the PortableInterceptor slot and
 * attaches it, CDR-encoded, as a request service context.
 */
package com.veltania.watson;

import com.veltania.OB.IORUtil;
import com.veltania.OB.WLogger;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ORBInitInfo;

/**
 * Client side request interceptor. It logs every interception point, and in send_request it
 * passes the call stack of the request being served on to the called server.
 */
final class
CRILogger_impl
    extends LocalObject
    implements ClientRequestInterceptor
    {
   	private RILogger riLogger_;

    /**
     * Level 1 enables logging, above 1 RILogger adds slot and context dumps, and above 2 the
     * target's effective profile is added.
     */
    private int logLevel_;

 	private void
    displayClientRequestInfo(ClientRequestInfo ri)
	    {
	    AnyWriter out = riLogger_.out_;
	    riLogger_.displayRequestInfo(ri, logLevel_);

	    try
	        {
	        // received_exception raises BAD_INV_ORDER at points where no exception has been
	        // received, such as send_request or receive_reply; the empty catch skips the section
	        // so the remaining fields are still written.
	        Any exception = ri.received_exception();
	        out.skip();
	        out.getWriter().println("received exception = ");
	        out.down();
	        out.skip(); out.print(exception);
	        out.getWriter().println();
	        out.up();
	        }
	    catch (BAD_INV_ORDER e)
	        { }

	    try
	        {
	        // The same rule holds for the id; at receive_exception this writes, for example,
	        // IDL:Example/Failed:1.0.
	        String id = ri.received_exception_id();
	        out.skip();
	        out.getWriter().println("received exception id = " + id);
	        }
	    catch (BAD_INV_ORDER e)
	        { }

	    if (logLevel_ > 2)
	    	{
	        // At level 3 and above the effective profile's tag is written, followed by a dump of
	        // its raw octets.
	        TaggedProfile profile = ri.effective_profile();
	        out.skip();
	        out.getWriter().println("effective profile " + profile.tag + " = ");
	        out.getWriter().print(IORUtil.dump_octets(profile.profile_data, 0, profile.profile_data.length));
	        out.getWriter().flush();
	    	}
	    }

    public
    CRILogger_impl(ORBInitInfo info, int slotId, int logLevel, WLogger logger)
        {
        riLogger_ = new RILogger(info, slotId, logger);
        logLevel_ = logLevel;
        }

    public void
    destroy()
        { }

    public String
    name()
        { return "com.veltania.watson.CRILogger_impl"; }

    public void
    send_request(
        ClientRequestInfo ri)
        throws ForwardRequest
        {
        // The slot holds the stack of the request this call is made from. A call made outside any
        // request finds the slot empty and sends no context.
        try
            {
            // An unset slot yields an Any of kind tk_null, which fails the equivalence test below,
            // so no context is added.
            Any stack = ri.get_slot(riLogger_.mySlotId_);
            if (stack.type().equivalent(CallStackHelper.type()))
                {
                // encode_value writes the sequence without its TypeCode, so reading it back needs
                // the CallStack TypeCode.
                ServiceContext ctx = new ServiceContext(riLogger_.REQUEST_CONTEXT_ID,
                    riLogger_.cdrCodec_.encode_value(stack));
                // With replace false, a context already present under this id makes the ORB raise
                // BAD_INV_ORDER instead of overwriting it.
                ri.add_request_service_context(ctx, false);
                }
            }
        catch (InvalidSlot e) { }
        catch (InvalidTypeForEncoding e) { }

        // The stack is forwarded whatever the level; only the tracing depends on it.
        if (logLevel_ > 0)
	        {
	        displayClientRequestInfo(ri);
			riLogger_.logTraceOutput("send request");
	        }
        }

    public void
    send_poll(
        ClientRequestInfo ri)
        {
        if (logLevel_ > 0)
	        {
	        displayClientRequestInfo(ri);
			riLogger_.logTraceOutput("send poll");
	        }
        }

    public void
    receive_reply(
        ClientRequestInfo ri)
        {
        if (logLevel_ > 0)
	        {
	        displayClientRequestInfo(ri);
			riLogger_.logTraceOutput("receive reply");
	        }
        }

    public void
    receive_exception(
        ClientRequestInfo ri)
        throws ForwardRequest
        {
        if (logLevel_ > 0)
	        {
	        displayClientRequestInfo(ri);
			riLogger_.logTraceOutput("receive exception");
	        }
        }

    public void
    receive_other(
        ClientRequestInfo ri)
        throws ForwardRequest
        {
        if (logLevel_ > 0)
	        {
	        displayClientRequestInfo(ri);
			riLogger_.logTraceOutput("receive other");
	        }
    	}
    }
