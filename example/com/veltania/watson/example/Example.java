package com.veltania.watson.example;

import java.util.Properties;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.NVList;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Starts two ORBs on loopback with the tracing plug-in enabled, and calls a servant on the second
 * one: echo returns its argument, nested echoes it through the servant on the first ORB, and fail
 * raises Example::Failed. What the plug-in traces is on standard output.
 * Usage: Example trace-level
 */
public final class
Example
    {
    static final String INTERFACE_ID = "IDL:Example/Echo:1.0";

    static final String FAILED_ID = "IDL:Example/Failed:1.0";

    /**
     * Starts an ORB with the plug-in enabled and the given properties, listening on loopback.
     */
    public static ORB
    start(Properties props)
        {
        props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass."
                          + "com.veltania.watson.RIORBInitializer_impl", "");
        props.setProperty("OAIAddr", "127.0.0.1");
        // As in the host ORB, a failing initializer fails ORB start-up.
        props.setProperty("jacorb.orb_initializer.fail_on_error", "true");
        return ORB.init(new String[0], props);
        }

    /**
     * Activates a servant on the ORB and returns its stringified reference. The servant's nested
     * operation calls the object that peer names, through the same ORB.
     */
    public static String
    serve(ORB orb, String peer)
        throws Exception
        {
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        return orb.object_to_string(poa.servant_to_reference(new Servant(orb, peer)));
        }

    /**
     * Calls op on the object that ior names, with a string argument, and returns the string
     * result. Example::Failed comes back as UnknownUserException.
     */
    public static String
    call(ORB orb, String ior, String op, String text)
        throws UnknownUserException
        {
        Request request = orb.string_to_object(ior)._request(op);
        request.add_in_arg().insert_string(text);
        request.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
        request.exceptions().add(failedType(orb));
        request.invoke();
        if (request.env().exception() != null)
            throw (UnknownUserException) request.env().exception();
        return request.return_value().extract_string();
        }

    static TypeCode
    failedType(ORB orb)
        {
        StructMember members[] = { new StructMember("reason", orb.get_primitive_tc(TCKind.tk_string), null) };
        return orb.create_exception_tc(FAILED_ID, "Failed", members);
        }

    static final class
    Servant
        extends DynamicImplementation
        {
        private final ORB orb_;

        private final String peer_;

        Servant(ORB orb, String peer)
            {
            orb_ = orb;
            peer_ = peer;
            }

        public void
        invoke(ServerRequest request)
            {
            NVList args = orb_.create_list(1);
            Any text = orb_.create_any();
            text.type(orb_.get_primitive_tc(TCKind.tk_string));
            args.add_value("text", text, ARG_IN.value);
            // The server interceptor's receive_request runs inside arguments.
            request.arguments(args);

            Any result = orb_.create_any();
            switch (request.operation())
                {
                case "echo":
                    result.insert_string(text.extract_string());
                    break;
                case "nested":
                    try
                        {
                        result.insert_string(call(orb_, peer_, "echo", text.extract_string()));
                        }
                    catch (UnknownUserException e)
                        {
                        request.set_exception(e.except);
                        return;
                        }
                    break;
                case "fail":
                    OutputStream out = result.create_output_stream();
                    out.write_string(FAILED_ID);
                    out.write_string(text.extract_string());
                    result.read_value(out.create_input_stream(), failedType(orb_));
                    request.set_exception(result);
                    return;
                default:
                    throw new BAD_OPERATION();
                }
            request.set_result(result);
            }

        public String[]
        _all_interfaces(POA poa, byte[] objectId)
            {
            return new String[] { INTERFACE_ID };
            }
        }

    public static void
    main(String args[])
        throws Exception
        {
        Properties props = new Properties();
        props.setProperty("ooc.watson.trace.requests", args.length > 0 ? args[0] : "1");
        ORB inner = start(props);
        ORB outer = start(props);
        String target = serve(outer, serve(inner, null));

        System.out.println("echo returned " + call(outer, target, "echo", "hello"));
        System.out.println("nested returned " + call(outer, target, "nested", "hello again"));
        try
            {
            call(outer, target, "fail", "on purpose");
            }
        catch (UnknownUserException e)
            {
            System.out.println("fail raised " + e.except.type().id());
            }

        outer.shutdown(true);
        inner.shutdown(true);
        }
    }
