/*
 * Renders CORBA Any values and TypeCodes as indented text for the request interceptors. print(Any)
 * turns the value into a DynAny through the factory and hands it to the private print(DynAny),
 * which dispatches on the unaliased kind: scalars are written inline, while structs, exceptions,
 * unions, sequences and arrays write a header and then call printMember for each part at one more
 * level. Callers place values with skip, down and up and write their own text through getWriter;
 * depth_ is the state those calls share with the rendering.
 */
package com.veltania.watson;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.omg.CORBA.Any;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.UserException;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynArrayHelper;
import org.omg.DynamicAny.DynEnumHelper;
import org.omg.DynamicAny.DynSequenceHelper;
import org.omg.DynamicAny.DynStructHelper;
import org.omg.DynamicAny.DynUnion;
import org.omg.DynamicAny.DynUnionHelper;
import org.omg.DynamicAny.NameDynAnyPair;

/**
 * Writes Any values and TypeCodes in readable form for the request interceptors. Values are
 * walked through the DynAnyFactory, so every type the ORB carries can be shown. A structured
 * value puts each member or element on a line of its own, one level deeper than the value.
 */
final class
AnyWriter
    {
    /**
     * The name of each TCKind, indexed by its value.
     */
    private static final String KIND_NAMES[] = { "null", "void", "short", "long", "ushort",
        "ulong", "float", "double", "boolean", "char", "octet", "any", "TypeCode", "Principal",
        "objref", "struct", "union", "enum", "string", "sequence", "array", "alias", "except",
        "longlong", "ulonglong", "longdouble", "wchar", "wstring", "fixed", "value", "value_box",
        "native", "abstract_interface", "local_interface", "component", "home", "event" };

    /**
     * Points at a buffer while print(Any) renders, and goes back to the caller's writer before it
     * returns.
     */
    private PrintWriter out_;

    private DynAnyFactory factory_;

    /**
     * The indentation level that skip writes.
     */
    private int depth_;

    public
    AnyWriter(PrintWriter out, DynAnyFactory factory)
        {
        out_ = out;
        factory_ = factory;
        }

    public PrintWriter
    getWriter()
        { return out_; }

    public void
    skip()
        {
        // Four spaces per level; at depth 0 nothing is written, so a top-level value starts where
        // the cursor already is.
        for (int i = 0; i < depth_; i++)
            out_.print("    ");
        }

    public void
    down()
        { depth_++; }

    public void
    up()
        { depth_--; }

    /**
     * Writes the value where the cursor stands, with no line break after it. The value is
     * rendered aside first, so that one which DynAny can't walk is shown by its type alone.
     */
    public void
    print(Any any)
        {
        // Both are saved because a walk that throws can leave out_ on the buffer and depth_ raised
        // inside a struct; the finally block puts both back.
        PrintWriter out = out_;
        int depth = depth_;
        StringWriter text = new StringWriter();
        out_ = new PrintWriter(text);
        try
            {
            DynAny dyn = factory_.create_dyn_any(any);
            print(dyn);
            dyn.destroy();
            // The text reaches the real writer only once the whole walk succeeded, so a failure
            // midway leaves no partial value behind.
            out.print(text);
            }
        catch (UserException | RuntimeException e)
            {
            // For example, a struct holding an out-of-range enum prints as <IDL:Test/Item:1.0
            // (struct)> and nothing more.
            out.print("<" + describe(any.type()) + ">");
            }
        finally
            {
            out_ = out;
            depth_ = depth;
            }
        }

    /**
     * Writes the type code on a line of its own.
     */
    public void
    print(TypeCode tc)
        {
        skip();
        out_.println(describe(tc));
        }

    private static String
    describe(TypeCode tc)
        {
        String kind = KIND_NAMES[tc.kind().value()];
        try
            {
            // id() raises BadKind for kinds that carry no repository id, such as string or
            // sequence, which then show by kind alone: a sequence gives "sequence", a struct
            // "IDL:Test/Item:1.0 (struct)".
            return tc.id() + " (" + kind + ")";
            }
        catch (BadKind e)
            {
            return kind;
            }
        }

    private void
    printMember(String name, DynAny value)
        throws UserException
        {
        // Each member opens its own line, so neither the header nor the last member gets a
        // trailing line break; the caller ends the line.
        out_.println();
        skip();
        out_.print(name + " = ");
        // Recursing into print(DynAny) rather than print(Any) lets a failing member propagate to
        // the outermost print(Any), which then drops the whole value.
        print(value);
        }

    private void
    print(DynAny dyn)
        throws UserException
        {
        TypeCode tc = dyn.type();
        // Aliases are unwrapped first, so a CallStack prints as the sequence of strings it names,
        // and the header shows the unaliased code.
        while (tc.kind() == TCKind.tk_alias)
            tc = tc.content_type();

        switch (tc.kind().value())
            {
            case TCKind._tk_null:
            case TCKind._tk_void:
                out_.print("(empty)");
                break;
            case TCKind._tk_short:
                out_.print(dyn.get_short());
                break;
            case TCKind._tk_ushort:
                // Java has no unsigned short, so a ushort of 65535 arrives as -1; masking with
                // 0xffff restores 65535.
                out_.print(dyn.get_ushort() & 0xffff);
                break;
            case TCKind._tk_long:
                out_.print(dyn.get_long());
                break;
            case TCKind._tk_ulong:
                // A ulong of 4294967295 arrives as the int -1; the unsigned conversion prints the
                // real value.
                out_.print(Integer.toUnsignedString(dyn.get_ulong()));
                break;
            case TCKind._tk_longlong:
                out_.print(dyn.get_longlong());
                break;
            case TCKind._tk_ulonglong:
                out_.print(Long.toUnsignedString(dyn.get_ulonglong()));
                break;
            case TCKind._tk_float:
                out_.print(dyn.get_float());
                break;
            case TCKind._tk_double:
                out_.print(dyn.get_double());
                break;
            case TCKind._tk_boolean:
                out_.print(dyn.get_boolean());
                break;
            case TCKind._tk_char:
                out_.print("'" + dyn.get_char() + "'");
                break;
            case TCKind._tk_wchar:
                out_.print("'" + dyn.get_wchar() + "'");
                break;
            case TCKind._tk_octet:
                // Octet 255 arrives as byte -1 and the mask turns it back into 255.
                out_.print(dyn.get_octet() & 0xff);
                break;
            case TCKind._tk_string:
                out_.print('"' + dyn.get_string() + '"');
                break;
            case TCKind._tk_wstring:
                out_.print('"' + dyn.get_wstring() + '"');
                break;
            case TCKind._tk_enum:
                // Enums show their label: value 1 of {red, green} prints green.
                out_.print(DynEnumHelper.narrow(dyn).get_as_string());
                break;
            case TCKind._tk_any:
                // A contained Any goes through print(Any), so if it can't be walked only it is
                // reduced to its type and the outer value still prints.
                print(dyn.get_any());
                break;
            case TCKind._tk_TypeCode:
                out_.print(describe(dyn.get_typecode()));
                break;
            case TCKind._tk_objref:
                // Only the type is shown for a reference, prefixed with "nil " when the reference
                // is null.
                out_.print((dyn.get_reference() == null ? "nil " : "") + describe(tc));
                break;
            case TCKind._tk_struct:
            case TCKind._tk_except:
                {
                out_.print(describe(tc));
                NameDynAnyPair members[] = DynStructHelper.narrow(dyn).get_members_as_dyn_any();
                down();
                for (int i = 0; i < members.length; i++)
                    printMember(members[i].id, members[i].value);
                up();
                break;
                }
            case TCKind._tk_union:
                {
                out_.print(describe(tc));
                DynUnion union = DynUnionHelper.narrow(dyn);
                down();
                // The discriminator is always written; a member follows only when the
                // discriminator selects one.
                printMember("discriminator", union.get_discriminator());
                if (!union.has_no_active_member())
                    printMember(union.member_name(), union.member());
                up();
                break;
                }
            case TCKind._tk_sequence:
            case TCKind._tk_array:
                {
                // tc is the unaliased code here, so an aliased sequence still takes the sequence
                // branch.
                DynAny elements[] = tc.kind() == TCKind.tk_sequence
                    ? DynSequenceHelper.narrow(dyn).get_elements_as_dyn_any()
                    : DynArrayHelper.narrow(dyn).get_elements_as_dyn_any();
                // The element count follows the header, as in "sequence of 2", before the elements
                // on their own lines as [0], [1] and so on.
                out_.print(describe(tc) + " of " + elements.length);
                down();
                for (int i = 0; i < elements.length; i++)
                    printMember("[" + i + "]", elements[i]);
                up();
                break;
                }
            default:
                // Kinds without a case, such as value types, fixed or long double, are shown by
                // their type in angle brackets.
                out_.print("<" + describe(tc) + ">");
            }
        }
    }
