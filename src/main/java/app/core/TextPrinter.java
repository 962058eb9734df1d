/*
 * Renders a message as indented text. printToString writes a header and hands off to printFields,
 * which reflects over the message's declared instance methods, pairs each getter with a setter and
 * an optional has-method, and skips default values; extensions and unknown fields come after that.
 * printField formats one value: it fans lists and maps out into one entry each, snake-cases names,
 * quotes strings and bytes, and recurses two spaces deeper into nested messages and map entries.
 * indent pads from the shared SPACES buffer.
 */
package app.core;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class TextPrinter {
    /**
     * Shared source of 80 spaces for indent, filled once when the class loads.
     */
    public static final char[] SPACES = new char[80];

    static {
        Arrays.fill(SPACES, ' ');
    }

    public static String printToString(ProtoMessage message, String type) {
        StringBuilder buffer = new StringBuilder();
        // No newline is added here, because each printed field starts with its own; the output is
        // the header, then each field on its own line.
        buffer.append("# ").append(type);
        printFields(message, buffer, 0);
        return buffer.toString();
    }

    public static void printField(StringBuilder buffer, int indent, String name, Object object) {
        if (object instanceof List) {
            // Each element is printed under the same name, so a repeated field gives one line per
            // element and an empty list prints nothing.
            for (Object element : (List<?>) object) {
                printField(buffer, indent, name, element);
            }

            return;
        }

        if (object instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                printField(buffer, indent, name, entry);
            }

            return;
        }

        buffer.append('\n');
        indent(indent, buffer);

        if (!name.isEmpty()) {
            // Non-empty name -> converts from camel case to snake case.
            StringBuilder snakeCase = new StringBuilder();

            // The first character is lowercased without an underscore and later capitals get one,
            // so fooBarBaz becomes foo_bar_baz and URL becomes u_r_l. Names like [5] pass through
            // unchanged.
            snakeCase.append(Character.toLowerCase(name.charAt(0)));
            for (int i = 1; i < name.length(); i++) {
                char ch = name.charAt(i);
                if (Character.isUpperCase(ch)) {
                    snakeCase.append("_");
                }
                snakeCase.append(Character.toLowerCase(ch));
            }

            name = snakeCase.toString();
        }

        buffer.append(name);
        if (object instanceof String) {
            // Strings are encoded with Encoding.CHARSET and go through the same escaping as byte
            // fields, inside double quotes.
            buffer.append(": \"").append(CreditCardFormFragment.escapeBytes(new LiteralByteSequence(((String) object).getBytes(Encoding.CHARSET)))).append('"');
        } else if (object instanceof ByteSequence) {
            buffer.append(": \"").append(CreditCardFormFragment.escapeBytes((ByteSequence) object)).append('"');
        } else if (object instanceof MessageBase) {
            buffer.append(" {");
            // Nested fields sit two spaces deeper, and the closing brace returns to this field's
            // indent.
            printFields((MessageBase) object, buffer, indent + 2);
            buffer.append("\n");
            indent(indent, buffer);
            buffer.append("}");
        } else if (object instanceof Map.Entry) {
            // Key and value lines are indented two more; the closing brace uses indent - 2 to line
            // up with the opening line.
            indent += 2;

            buffer.append(" {");
            Map.Entry entry = (Map.Entry) object;
            printField(buffer, indent, "key", entry.getKey());
            printField(buffer, indent, "value", entry.getValue());
            buffer.append("\n");
            indent(indent - 2, buffer);
            buffer.append("}");
        } else {
            buffer.append(": ").append(object);
        }
    }

    public static void printFields(ProtoMessage message, StringBuilder buffer, int indent) {
        Set<String> setters = new HashSet<>();
        Map<String, Method> hazzers = new HashMap<>();
        // Getters go in a TreeMap, so fields print in alphabetical getter-name order rather than
        // declaration order.
        Map<String, Method> getters = new TreeMap<>();

        for (Method method : message.getClass().getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            String name = method.getName();
            if (name.length() < 3) {
                continue;
            }
            // Setters count whatever their visibility or parameters; has and get methods must be
            // public and take no arguments.
            if (method.getName().startsWith("set")) {
                setters.add(method.getName());
            } else if (Modifier.isPublic(method.getModifiers()) && method.getParameterTypes().length == 0) {
                if (method.getName().startsWith("has")) {
                    hazzers.put(method.getName(), method);
                } else if (method.getName().startsWith("get")) {
                    getters.put(method.getName(), method);
                }
            }
        }

        for (Map.Entry<String, Method> entry : getters.entrySet()) {
            // The suffix is the getter name after get, so getTagsList gives TagsList.
            String suffix = (entry.getKey()).substring(3);
            // If we have a List isn't a OrBuilder and isn't just "List", then we'll contract the name
            if (suffix.endsWith("List") &&
                    !suffix.endsWith("OrBuilderList") &&
                    !suffix.equals("List")) {
                Method getter = entry.getValue();

                // Only a declared return type of exactly java.util.List qualifies; any other type
                // falls through to the setter rules below. getTagsList prints as tags.
                if (getter != null && getter.getReturnType().equals(List.class)) {
                    printField(buffer,
                            indent,
                            // For getFooList just use "foo"
                            suffix.substring(0, suffix.length() - "List".length()),
                            MessageBase.invoke(getter, message));
                    continue;
                }
            }
            if (suffix.endsWith("Map") && !suffix.equals("Map")) {
                Method getter = entry.getValue();
                // Map getters must also not be deprecated; getLabelsMap prints its entries under
                // labels.
                if (getter != null
                        && getter.getReturnType().equals(Map.class)
                        && !getter.isAnnotationPresent(Deprecated.class)
                        && Modifier.isPublic(getter.getModifiers())) {
                    printField(buffer, indent, suffix.substring(0, suffix.length() - "Map".length()),
                            MessageBase.invoke(getter, message));
                    continue;
                }
            }
            // A plain field needs a matching setter, so getFoo prints only if setFoo is declared.
            if (!setters.contains("set" + suffix)) {
                continue;
            }
            // Skips getNameBytes when getName exists, so a string field isn't printed twice.
            if (suffix.endsWith("Bytes") && getters.containsKey("get" + suffix.substring(0, suffix.length() - "Bytes".length()))) {
                continue;
            }

            Method getter = entry.getValue();
            Method hazzer = hazzers.get("has" + suffix);

            if (getter != null) {
                Object value = MessageBase.invoke(getter, message);
                boolean print;
                // Without a has-method, a field prints only when it differs from its type's
                // default.
                if (hazzer == null) {
                    if (value instanceof Boolean) {
                        print = (boolean) value;
                    } else if (value instanceof Integer) {
                        print = (int) value != 0;
                    } else if (value instanceof Float) {
                        // For float and double the raw bits are compared, so -0.0 and NaN print
                        // while +0.0 does not.
                        print = Float.floatToRawIntBits((float) value) != 0;
                    } else if (value instanceof Double) {
                        print = Double.doubleToRawLongBits((double) value) != 0;
                    } else if (value instanceof String) {
                        print = !value.equals("");
                    } else if (value instanceof ByteSequence) {
                        print = !value.equals(ByteSequence.EMPTY);
                    } else if (value instanceof ProtoMessage) {
                        // Compared by identity with the default instance, so only a distinct
                        // message object prints.
                        print = value != ((ProtoMessage) value).getDefaultInstanceForType();
                    } else if (value instanceof Enum) {
                        print = (((Enum<?>) value).ordinal() != 0);
                    } else {
                        // Any other value is always printed.
                        print = true;
                    }
                } else {
                    // When a has-method exists, it alone decides, even for a zero value.
                    print = (boolean) MessageBase.invoke(hazzer, message);
                }
                if (print) {
                    printField(buffer, indent, suffix, value);
                }
            }
        }
        if (message instanceof ExtendableMessage) {
            // Extensions follow the regular fields and are named by their number in brackets, for
            // example [5].
            Iterator iter = ((ExtendableMessage) message).extensions.entryIterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                ExtensionDescriptor descriptor = (ExtensionDescriptor) entry.getKey();
                printField(buffer, indent, "[" + descriptor.getNumber() + "]", entry.getValue());
            }
        }
        // The message must be a MessageBase here, or the cast throws ClassCastException; unknown
        // fields print last, at the same indent.
        UnknownFields unknownFields = ((MessageBase) message).unknownFields;
        if (unknownFields != null) {
            unknownFields.printWithIndent(buffer, indent);
        }
    }

    public static void indent(int indent, StringBuilder buffer) {
        while (indent > 0) {
            // Copies in chunks of at most 80, so indent 100 appends 80 and then 20 spaces; zero or
            // a negative indent appends nothing.
            int spacesToCopy = indent <= SPACES.length ? indent : SPACES.length;
            buffer.append(SPACES, 0, spacesToCopy);
            indent -= spacesToCopy;
        }
    }
}
