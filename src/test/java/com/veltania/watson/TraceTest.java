/*
 * Runs real echo, nested and fail calls through Example's servants and checks the trace entries
 * the plug-in writes to standard output. startOrbs brings up two ORBs at level 1 once for the
 * class and chains a servant on outer_ to one on inner_. Tests that need other levels start a
 * short-lived ORB through traceEcho. trace captures standard output around a call, and entry cuts
 * one named entry out of it, so each assertion looks only at the text of one interception point.
 */
package com.veltania.watson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veltania.watson.example.Example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.UnknownUserException;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * Real calls over loopback between ORBs that load the plug-in through its initializer property,
 * and what the plug-in traces for them.
 */
public class TraceTest
    {
    /**
     * Like Runnable but allowed to throw checked exceptions, so lambdas can call Example.call
     * directly.
     */
    interface Call
        {
        void run() throws Exception;
        }

    /**
     * Sends service context 100 holding a string where the plug-in expects a CallStack.
     */
    public static final class
    MistypedContext
        extends LocalObject
        implements ORBInitializer, ClientRequestInterceptor
        {
        public void
        pre_init(ORBInitInfo info)
            { }

        public void
        post_init(ORBInitInfo info)
            {
            try
                {
                // Registering in post_init makes this object, loaded as an initializer, also a
                // client interceptor of the ORB being started.
                info.add_client_request_interceptor(this);
                }
            catch (DuplicateName e)
                { }
            }

        public String
        name()
            { return "MistypedContext"; }

        public void
        destroy()
            { }

        public void
        send_request(ClientRequestInfo ri)
            {
            byte data[] = { 0, 0, 0, 0, 0, 0, 0, 4, 'a', 'b', 'c', 0 };
            ri.add_request_service_context(new ServiceContext(100, data), false);
            }

        public void
        send_poll(ClientRequestInfo ri)
            { }

        public void
        receive_reply(ClientRequestInfo ri)
            { }

        public void
        receive_exception(ClientRequestInfo ri)
            { }

        public void
        receive_other(ClientRequestInfo ri)
            { }
        }

    private static ORB inner_;

    private static ORB outer_;

    /**
     * The servant on outer_, whose nested operation calls the servant on inner_.
     */
    private static String target_;

    /**
     * Arguments come in suffix and value pairs: levels("", "3", ".in", "1") sets
     * ooc.watson.trace.requests=3 and ooc.watson.trace.requests.in=1, and levels() gives an empty
     * set.
     */
    private static Properties
    levels(String... suffixesAndValues)
        {
        Properties props = new Properties();
        for (int i = 0; i < suffixesAndValues.length; i += 2)
            props.setProperty("ooc.watson.trace.requests" + suffixesAndValues[i], suffixesAndValues[i + 1]);
        return props;
        }

    private static String
    trace(Call call)
        throws Exception
        {
        PrintStream saved = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // The ORB logger prints through System.out at each call, so swapping it captures entries
        // from every ORB in this JVM during the call.
        System.setOut(new PrintStream(text, true));
        try
            {
            call.run();
            }
        finally
            {
            // Restored in finally so that a failing call doesn't leave later tests writing into
            // this buffer.
            System.setOut(saved);
            }
        return text.toString();
        }

    /**
     * The first trace entry of that name.
     */
    private static String
    entry(String out, String name)
        {
        // The closing bracket keeps "receive request" from matching the "receive request service
        // contexts" entry.
        int start = out.indexOf("[ " + name + " ]");
        assertTrue(name + " is not traced in:\n" + out, start >= 0);
        // An entry runs until the next line opening with "[ ", or to the end of the output.
        int end = out.indexOf("\n[ ", start);
        return out.substring(start, end < 0 ? out.length() : end);
        }

    /**
     * Calls echo on a servant of a new ORB with these properties, from that ORB.
     */
    private static String
    traceEcho(Properties props)
        throws Exception
        {
        // A separate ORB, so the levels under test leave inner_ and outer_ untouched.
        ORB orb = Example.start(props);
        try
            {
            String ior = Example.serve(orb, null);
            // The call comes from the ORB that serves it, so its client and server interceptors
            // both trace at the given levels.
            return trace(() -> Example.call(orb, ior, "echo", "hello"));
            }
        finally
            {
            orb.shutdown(true);
            }
        }

    @BeforeClass
    public static void
    startOrbs()
        throws Exception
        {
        inner_ = Example.start(levels("", "1"));
        outer_ = Example.start(levels("", "1"));
        // inner_'s servant has no peer; its reference becomes the peer of outer_'s servant, so
        // nested on target_ calls echo on inner_.
        target_ = Example.serve(outer_, Example.serve(inner_, null));
        }

    @AfterClass
    public static void
    shutdownOrbs()
        {
        outer_.shutdown(true);
        inner_.shutdown(true);
        }

    @Test
    public void
    levelsComeFromTheProperties()
        throws Exception
        {
        // The general value sets both directions.
        String out = traceEcho(levels("", "3"));
        // Level 3 reaches the client's effective profile dump and the server's object id.
        assertTrue(entry(out, "send request").contains("effective profile"));
        assertTrue(entry(out, "receive request").contains("object id"));

        // .in and .out override it, and level 0 registers no interceptor.
        out = traceEcho(levels("", "3", ".in", "1", ".out", "0"));
        // With .out at 0 no client entry appears while the server still traces, so .out governs
        // the client side and .in the server side.
        assertFalse(out.contains("[ send request ]"));
        assertFalse(entry(out, "receive request").contains("object id"));
        }

    @Test
    public void
    nonNumericLevelFailsOrbStartUp()
        {
        try
            {
            // Example.start sets jacorb.orb_initializer.fail_on_error, so the level that can't be
            // parsed stops ORB start-up with INITIALIZE.
            Example.start(levels(".in", "high"));
            fail();
            }
        catch (INITIALIZE e)
            {
            assertTrue(e.getMessage(), e.getMessage().contains("NumberFormatException"));
            }
        }

    @Test
    public void
    serverTracesEachInterceptionPoint()
        throws Exception
        {
        String out = trace(() -> Example.call(outer_, target_, "echo", "hello"));
        assertTrue(entry(out, "receive request service contexts").contains("operation = echo"));
        // Arguments are traced at receive_request, which runs when the servant calls arguments.
        assertTrue(entry(out, "receive request").contains("in \"hello\""));
        String reply = entry(out, "send reply");
        assertTrue(reply.contains("result = \"hello\""));
        assertTrue(reply.contains("reply status = SUCCESSFUL"));
        }

    @Test
    public void
    clientTracesEachInterceptionPoint()
        throws Exception
        {
        String out = trace(() -> Example.call(outer_, target_, "echo", "hello"));
        assertTrue(entry(out, "send request").contains("in \"hello\""));
        assertTrue(entry(out, "receive reply").contains("result = \"hello\""));
        }

    @Test
    public void
    exceptionReplyIsTracedAtBothEnds()
        throws Exception
        {
        String out = trace(() ->
            {
            try
                {
                Example.call(outer_, target_, "fail", "on purpose");
                }
            catch (UnknownUserException e)
                { }
            });
        String sent = entry(out, "send exception");
        assertTrue(sent.contains("reply status = USER_EXCEPTION"));
        // Eight spaces put the exception's member one level below the exception value.
        assertTrue(sent.contains("IDL:Example/Failed:1.0 (except)\n        reason = \"on purpose\""));
        // The client learns the exception through received_exception_id.
        assertTrue(entry(out, "receive exception").contains("received exception id = IDL:Example/Failed:1.0"));
        }

    @Test
    public void
    callStackTravelsWithNestedCalls()
        throws Exception
        {
        String out = trace(() -> Example.call(outer_, target_, "nested", "hello"));
        // The echo on inner_ sees the stack outermost first: nested from the request on outer_,
        // then its own echo.
        assertTrue(out, out.contains("stack =\n    1.\tnested\n    2.\techo\n"));

        out = trace(() -> Example.call(outer_, target_, "echo", "hello"));
        // A plain echo right after shows a single frame, so the nested call's stack does not carry
        // over to later requests.
        assertTrue(out, out.contains("stack =\n    1.\techo\n"));
        assertFalse(out, out.contains("2.\t"));

        // A context that can't be read as a CallStack counts as none, and the call goes through.
        Properties props = levels();
        // The client ORB sets no trace level and loads MistypedContext as an additional
        // initializer.
        props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + MistypedContext.class.getName(), "");
        ORB client = Example.start(props);
        try
            {
            out = trace(() -> assertEquals("hello", Example.call(client, target_, "echo", "hello")));
            // target_'s server treats the unreadable context as no stack and starts a fresh one
            // holding only echo.
            assertTrue(out, out.contains("stack =\n    1.\techo\n"));
            }
        finally
            {
            client.shutdown(true);
            }
        }
    }
