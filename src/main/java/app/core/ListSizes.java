/*
 * Static helpers that compute encoded sizes of repeated and message fields, write non-empty lists
 * through a FieldWriter, and merge unknown fields between lite messages. Size methods sum
 * CodedSizes results per element, reading primitives straight from PrimitiveIntList or
 * PrimitiveLongList when the list is one and unboxing elements otherwise. Tag sizes come from the
 * field number shifted left by three, and an empty list sizes to zero. The shared
 * UnknownFieldsAccess helper is built in a static block after ProtoRuntime is touched.
 */
package app.core;

import java.util.List;

public final class ListSizes {

    /**
     * Four bytes per element with no tag or length; three values give 12.
     */
    public static int fixed32ListSize(List values) {
        return values.size() * 4;
    }

    /**
     * Every element carries its own tag, so the size is count times (tag size plus 4); the packed
     * flag is not consulted. With a one-byte tag, three values give 3 * (1 + 4) = 15.
     */
    public static int taggedFixed32ListSize(int fieldNumber, List values, boolean packed) {
        int count = values.size();
        // An empty list adds nothing, not even a tag.
        if (count == 0) return 0;
        int tagSize = CodedSizes.int32Size((fieldNumber << 3));
        return count * (tagSize + 4);
    }

    /**
     * Eight bytes per element with no tag or length; three values give 24.
     */
    public static int fixed64ListSize(List values) {
        return values.size() * 8;
    }

    /**
     * Same layout as the tagged fixed32 case with 8 data bytes: a one-byte tag and two values give
     * 2 * (1 + 8) = 18.
     */
    public static int taggedFixed64ListSize(int fieldNumber, List values, boolean packed) {
        int count = values.size();
        if (count == 0) return 0;
        int tagSize = CodedSizes.int32Size((fieldNumber << 3));
        return count * (tagSize + 8);
    }

    /**
     * Sizes a length-delimited field as tag, then a varint length, then the payload; a
     * LazyFieldValue reports its own serialized size, while any other value is sized as a
     * SerializableMessage with the given schema. For a one-byte tag and a 10-byte payload whose
     * length fits in one byte the result is 1 + 1 + 10 = 12.
     */
    public static int fieldSize(int fieldNumber, Object value, FieldSchema schema) {
        int tag = fieldNumber << 3;
        int tagSize;
        int dataSize;
        int lengthSize;
        if (value instanceof LazyFieldValue) {
            LazyFieldValue lazy = (LazyFieldValue) value;
            tagSize = CodedSizes.int32Size(tag);
            dataSize = lazy.getSerializedSize();
            lengthSize = CodedSizes.int32Size(dataSize);
        } else {
            // A value that is neither lazy nor a SerializableMessage fails this cast with
            // ClassCastException.
            SerializableMessage msg = (SerializableMessage) value;
            tagSize = CodedSizes.int32Size(tag);
            dataSize = msg.getSerializedSize(schema);
            lengthSize = CodedSizes.int32Size(dataSize);
        }
        return tagSize + (lengthSize + dataSize);
    }

    @Deprecated
    public static int legacyFieldSize(int fieldNumber, MessageType value, FieldSchema schema) {
        return CodedSizes.int32Size((fieldNumber << 3)) + CodedSizes.int32Size((fieldNumber << 3)) + ((SerializableMessage) value).getSerializedSize(schema);
    }

    /**
     * Shared unknown-fields access object, created once by the static block below and returned by
     * getHelper.
     */
    public static final UnknownFieldsAccess helper;

    static {
        // reading the flag makes sure ProtoRuntime is initialized first
        int runtimeFlag = ProtoRuntime.FLAG;
        helper = new UnknownFieldsAccessImpl();
    }

    public static UnknownFieldsAccess getHelper() {
        return helper;
    }

    /**
     * True for the same reference or both null; a null o1 with a non-null o2 gives false without
     * calling equals, and otherwise o1.equals decides.
     */
    public static boolean equalsNullable(Object o1, Object o2) {
        return (o1 == o2) || (o1 != null && o1.equals(o2));
    }

    /**
     * Returns normally only when other has no extension entries; otherwise the throw null
     * statement surfaces as a NullPointerException.
     */
    public static void assertNoUnknownFields(Visitor visitor, Object message, Object other) {
        if (!((ExtensionContainer) other).extensions.entries.isEmpty()) {
            ExtensionContainer instance = (ExtensionContainer) message;
            // merging non-empty extensions is not supported here
            throw null;
        }
    }

    /**
     * Leaves the message's unknown fields as they are when other's set equals the empty set;
     * otherwise the combined set is stored back into message, and other is only read.
     */
    public static void mergeUnknownFields(UnknownFieldsAccess unknownFields, Object message, Object other) {
        LiteMessage messageParent = (LiteMessage) message;
        UnknownFields set1 = messageParent.unknownFields;
        LiteMessage messageChild = (LiteMessage) other;
        UnknownFields set2 = messageChild.unknownFields;
        UnknownFields empty = UnknownFields.getEmpty();
        if (!empty.equals(set2)) {
            // When message still holds a set equal to the empty one, merge builds a new mutable
            // set instead of calling mergeFrom, which throws UnsupportedOperationException on an
            // immutable set such as EMPTY.
            if (UnknownFields.getEmpty().equals(set1)) {
                set1 = UnknownFields.merge(set1, set2);
            } else {
                set1 = set1.mergeFrom(set2);
            }
        }
        messageParent.unknownFields = set1;
    }

    /**
     * Each writeXList method here skips the writer entirely for a null or empty list, so an absent
     * repeated field emits no tag; otherwise the whole list and the scrambled flag go to the
     * matching FieldWriter method in a single call.
     */
    public static void writeInt32List(
            int fieldNumber, List values, FieldWriter writer, boolean scrambled) {
        if (values != null && !values.isEmpty()) {
            writer.writeInt32(fieldNumber, values, scrambled);
        }
    }

    public static void writeUInt64List(
            int fieldNumber, List values, FieldWriter writer, boolean scrambled) {
        if (values != null && !values.isEmpty()) {
            writer.writeUInt64(fieldNumber, values, scrambled);
        }
    }

    public static void writeSInt32List(
            int fieldNumber, List values, FieldWriter writer, boolean scrambled) {
        if (values != null && !values.isEmpty()) {
            writer.writeSInt32(fieldNumber, values, scrambled);
        }
    }

    public static void writeFixed64List(
            int fieldNumber, List values, FieldWriter writer, boolean scrambled) {
        if (values != null && !values.isEmpty()) {
            writer.writeFixed64(fieldNumber, values, scrambled);
        }
    }

    public static void writeBoolList(
            int fieldNumber, List values, FieldWriter writer, boolean scrambled) {
        if (values != null && !values.isEmpty()) {
            writer.writeBool(fieldNumber, values, scrambled);
        }
    }

    public static void writeEnumList(
            int fieldNumber, List values, FieldWriter writer, boolean scrambled) {
        if (values != null && !values.isEmpty()) {
            writer.writeEnum(fieldNumber, values, scrambled);
        }
    }

    public static void writeStringList(
            int fieldNumber, List values, FieldWriter writer, boolean scrambled) {
        if (values != null && !values.isEmpty()) {
            writer.writeString(fieldNumber, values, scrambled);
        }
    }

    public static void writeBytesList(
            int fieldNumber, List values, FieldWriter writer, boolean scrambled) {
        if (values != null && !values.isEmpty()) {
            writer.writeBytes(fieldNumber, values, scrambled);
        }
    }

    public static void writeFloatList(
            int fieldNumber, List values, FieldWriter writer, boolean scrambled) {
        if (values != null && !values.isEmpty()) {
            writer.writeFloat(fieldNumber, values, scrambled);
        }
    }

    public static void writeDoubleList(
            int fieldNumber, List values, FieldWriter writer, boolean scrambled) {
        if (values != null && !values.isEmpty()) {
            writer.writeDouble(fieldNumber, values, scrambled);
        }
    }

    public static void writeFixed32List(
            int fieldNumber, List values, FieldWriter writer, boolean scrambled) {
        if (values != null && !values.isEmpty()) {
            writer.writeFixed32(fieldNumber, values, scrambled);
        }
    }

    public static void writeSFixed64List(
            int fieldNumber, List values, FieldWriter writer, boolean scrambled) {
        if (values != null && !values.isEmpty()) {
            writer.writeSFixed64(fieldNumber, values, scrambled);
        }
    }

    public static void writeSFixed32List(
            int fieldNumber, List values, FieldWriter writer, boolean scrambled) {
        if (values != null && !values.isEmpty()) {
            writer.writeSFixed32(fieldNumber, values, scrambled);
        }
    }

    public static void writeSInt64List(
            int fieldNumber, List values, FieldWriter writer, boolean scrambled) {
        if (values != null && !values.isEmpty()) {
            writer.writeSInt64(fieldNumber, values, scrambled);
        }
    }

    /**
     * Sums the varint size of every element without tags; PrimitiveLongList elements are read as
     * primitives, other lists are unboxed one by one, so a null element raises
     * NullPointerException.
     */
    public static int int64ListSize(List values) {
        int count = values.size();
        if (count == 0) return 0;

        int dataSize = 0;
        if (values instanceof PrimitiveLongList) {
            PrimitiveLongList list = (PrimitiveLongList) values;
            for (int i = 0; i < count; i++) {
                dataSize += CodedSizes.int64Size(list.getLong(i));
            }
        } else {
            for (int i = 0; i < count; i++) {
                dataSize += CodedSizes.int64Size((Long) values.get(i));
            }
        }
        return dataSize;

    }

    /**
     * Computed exactly like int64ListSize, with every value sized by int64Size.
     */
    public static int uint64ListSize(List values) {
        int count = values.size();
        if (count == 0) return 0;

        int dataSize = 0;
        if (values instanceof PrimitiveLongList) {
            PrimitiveLongList list = (PrimitiveLongList) values;
            for (int i = 0; i < count; i++) {
                dataSize += CodedSizes.int64Size(list.getLong(i));
            }
        } else {
            for (int i = 0; i < count; i++) {
                dataSize += CodedSizes.int64Size((Long) values.get(i));
            }
        }
        return dataSize;
    }

    /**
     * Zigzag-encodes each value before sizing, so small negative numbers stay short instead of
     * taking the full varint width.
     */
    public static int sint64ListSize(List values) {
        int count = values.size();
        if (count == 0) return 0;

        int dataSize = 0;
        if (values instanceof PrimitiveLongList) {
            PrimitiveLongList list = (PrimitiveLongList) values;
            for (int i = 0; i < count; i++) {
                long value = list.getLong(i);
                // Parsed as (value >> 63) ^ (value + value), since + binds tighter than >> and
                // both bind tighter than ^: -1 becomes 1, 1 becomes 2 and -2 becomes 3.
                long zigZagged = value >> 63 ^ value + value;
                dataSize += CodedSizes.int64Size(zigZagged);
            }
        } else {
            for (int i = 0; i < count; i++) {
                long value = (Long) values.get(i);
                long zigZagged = value >> 63 ^ value + value;
                dataSize += CodedSizes.int64Size(zigZagged);
            }
        }
        return dataSize;

    }

    /**
     * Sizes each element with int32Size, the same computation as int32ListSize.
     */
    public static int uint32ListSize(List values) {
        int count = values.size();
        if (count == 0) return 0;

        int dataSize = 0;
        if (values instanceof PrimitiveIntList) {
            PrimitiveIntList list = (PrimitiveIntList) values;
            for (int i = 0; i < count; i++) {
                dataSize += CodedSizes.int32Size(list.getInt(i));
            }
        } else {
            for (int i = 0; i < count; i++) {
                dataSize += CodedSizes.int32Size(((Integer) values.get(i)).intValue());
            }
        }
        return dataSize;
    }

    /**
     * Enum numbers are widened to long and sized with int64Size, unlike the int32Size used by the
     * int32 and uint32 lists.
     */
    public static int enumListSize(List values) {
        int count = values.size();
        if (count == 0) return 0;
        int dataSize = 0;
        if (values instanceof PrimitiveIntList) {
            PrimitiveIntList list = (PrimitiveIntList) values;
            for (int i = 0; i < count; i++) {
                dataSize += CodedSizes.int64Size(list.getInt(i));
            }
        } else {
            for (int i = 0; i < count; i++) {
                dataSize += CodedSizes.int64Size(((Integer) values.get(i)).intValue());
            }
        }
        return dataSize;
    }


    /**
     * Varint size sum for int values, reading PrimitiveIntList directly and unboxing Integer
     * elements otherwise; an empty list gives 0.
     */
    public static int int32ListSize(List values) {
        int count = values.size();
        if (count == 0) return 0;

        int dataSize = 0;
        if (values instanceof PrimitiveIntList) {
            PrimitiveIntList list = (PrimitiveIntList) values;
            for (int i = 0; i < count; i++) {
                dataSize += CodedSizes.int32Size(list.getInt(i));
            }
        } else {
            for (int i = 0; i < count; i++) {
                dataSize += CodedSizes.int32Size((Integer) values.get(i));
            }
        }
        return dataSize;

    }

    public static int sint32ListSize(List values) {
        int count = values.size();
        if (count == 0) return 0;
        int dataSize = 0;
        if (values instanceof PrimitiveIntList) {
            PrimitiveIntList list = (PrimitiveIntList) values;
            for (int i = 0; i < count; i++) {
                int value = list.getInt(i);
                // 32-bit zigzag, (value >> 31) ^ (value + value): -1 becomes 1, 1 becomes 2 and -3
                // becomes 5.
                int zigZagged = value >> 31 ^ value + value;
                dataSize += CodedSizes.int32Size(zigZagged);
            }
        } else {
            for (int i = 0; i < count; i++) {
                int value = (Integer) values.get(i);
                int zigZagged = value >> 31 ^ value + value;
                dataSize += CodedSizes.int32Size(zigZagged);
            }
        }
        return dataSize;
    }


}
