/*
 * Message holding an entries list, an int item list, and mode, flags, count and timestamp fields.
 * Its default instance is registered with MessageBase when the class loads, and dynamicMethod
 * turns numeric codes into the default, new instances, builders or message info.
 */
package app.core;

public final class LiteMessage extends MessageBase implements MessageAccessor {
    private static final LiteMessage DEFAULT_INSTANCE = new LiteMessage();
    /**
     * Starts as MessageBase's empty list rather than null, and items below does the same.
     */
    private ProtoList entries = MessageBase.emptyProtoList();
    private int bitFields;
    private int mode;
    private IntList items = MessageBase.emptyIntList();
    private int flags;
    private int count;
    private long timestamp;

    public LiteMessage() {}

    public static LiteMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {
        // Code 1 returns a boxed byte 1, 3 message info, 4 a new message, 5 a builder and 6 the
        // default; any other code falls through to throw null.
        switch (methodToInvoke - 1) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 2:
                Object[] objectArgs = {
                        "",
                        "",
                        StatusType.verifier(),
                        "",
                        SourceType.verifier(),
                        "",
                        ReasonType.verifier(),
                        "",
                        ItemType.verifier(),
                        "",
                        EntryMessage.class,
                        ""
                };
                return MessageBase.newMessageInfo(
                        DEFAULT_INSTANCE,
                        "",
                        objectArgs
                );
            case 3:
                return new LiteMessage();
            case 4:
                return new LiteMessageBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
        }

        throw null;
    }

    static {
        // Runs after DEFAULT_INSTANCE is set, because static initializers run in textual order.
        MessageBase.registerDefaultInstance(LiteMessage.class, DEFAULT_INSTANCE);
    }
}
