package com.veltania.watson;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper of the IDL type typedef sequence<string> CallStack, the operations of the requests that
 * led to the current one, outermost first.
 */
public final class
CallStackHelper
    {
    private static TypeCode typeCode_;

    public static synchronized TypeCode
    type()
        {
        if (typeCode_ == null)
            {
            ORB orb = ORB.init();
            typeCode_ = orb.create_alias_tc("IDL:com/veltania/watson/CallStack:1.0", "CallStack",
                orb.create_sequence_tc(0, orb.get_primitive_tc(TCKind.tk_string)));
            }
        return typeCode_;
        }

    public static void
    insert(Any any, String[] stack)
        {
        OutputStream out = any.create_output_stream();
        StringSeqHelper.write(out, stack);
        any.read_value(out.create_input_stream(), type());
        }

    /**
     * Throws BAD_OPERATION when the Any holds no CallStack.
     */
    public static String[]
    extract(Any any)
        {
        if (!any.type().equivalent(type()))
            throw new BAD_OPERATION();
        return StringSeqHelper.read(any.create_input_stream());
        }
    }
