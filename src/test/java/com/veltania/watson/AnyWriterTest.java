/*
 * Checks the exact text AnyWriter produces for values built by writing CDR into an Any's output
 * stream and reading it back under a hand-made TypeCode. One ORB, started for the whole class,
 * supplies the DynAnyFactory. render wraps each case in a fresh AnyWriter over a string buffer, so
 * every case starts at depth 0.
 */
package com.veltania.watson;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynAnyFactoryHelper;

/**
 * Values rendered through the DynAnyFactory of a real ORB.
 */
public class AnyWriterTest
    {
    private static ORB orb_;

    private static DynAnyFactory factory_;

    private static String
    render(Any any)
        {
        StringWriter text = new StringWriter();
        new AnyWriter(new PrintWriter(text, true), factory_).print(any);
        return text.toString();
        }

    @BeforeClass
    public static void
    startOrb()
        throws Exception
        {
        // Started without the plug-in's initializer property, since only its DynAnyFactory is
        // needed.
        orb_ = ORB.init(new String[0], new Properties());
        factory_ = DynAnyFactoryHelper.narrow(orb_.resolve_initial_references("DynAnyFactory"));
        }

    @AfterClass
    public static void
    shutdownOrb()
        {
        orb_.shutdown(true);
        }

    @Test
    public void
    structIsRenderedMemberByMember()
        {
        TypeCode string = orb_.get_primitive_tc(TCKind.tk_string);
        StructMember members[] = {
            new StructMember("name", string, null),
            new StructMember("count", orb_.get_primitive_tc(TCKind.tk_long), null),
            new StructMember("color", orb_.create_enum_tc("IDL:Test/Color:1.0", "Color", new String[] { "red", "green" }), null),
            new StructMember("tags", orb_.create_sequence_tc(0, string), null) };
        Any any = orb_.create_any();
        OutputStream out = any.create_output_stream();
        out.write_string("box");
        out.write_long(3);
        // Enums travel as a ulong index, so 1 selects green.
        out.write_ulong(1);
        // A sequence is written as its length, here 2, followed by the elements.
        out.write_ulong(2);
        out.write_string("a");
        out.write_string("b");
        any.read_value(out.create_input_stream(), orb_.create_struct_tc("IDL:Test/Item:1.0", "Item", members));

        // Members sit four spaces in and sequence elements eight, and the last line has no
        // trailing line break because each member line is opened by one.
        assertEquals("IDL:Test/Item:1.0 (struct)\n"
                     + "    name = \"box\"\n"
                     + "    count = 3\n"
                     + "    color = green\n"
                     + "    tags = sequence of 2\n"
                     + "        [0] = \"a\"\n"
                     + "        [1] = \"b\"", render(any));
        }

    @Test
    public void
    emptyAndUnwalkableValuesSayWhatTheyAre()
        {
        // A new Any has kind tk_null, which prints as (empty).
        assertEquals("(empty)", render(orb_.create_any()));

        // An enum value out of range: nothing of the struct is shown but its type.
        StructMember members[] = {
            new StructMember("name", orb_.get_primitive_tc(TCKind.tk_string), null),
            new StructMember("color", orb_.create_enum_tc("IDL:Test/Color:1.0", "Color", new String[] { "red" }), null) };
        Any any = orb_.create_any();
        OutputStream out = any.create_output_stream();
        out.write_string("box");
        // Index 7 against an enum that has a single label.
        out.write_ulong(7);
        any.read_value(out.create_input_stream(), orb_.create_struct_tc("IDL:Test/Item:1.0", "Item", members));
        // Although name is readable, none of it appears, since print(Any) keeps its text only when
        // the whole value was walked.
        assertEquals("<IDL:Test/Item:1.0 (struct)>", render(any));
        }
    }
