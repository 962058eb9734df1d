/*
 * Message with a kind and three int dimensions whose setters each record presence in a bitmask.
 * One registered default instance backs newBuilder and the message info that dynamicMethod builds
 * for numeric codes.
 */
package app.core;

public final class ConfigMessage extends MessageBase implements MessageAccessor {
    private static final ConfigMessage DEFAULT_INSTANCE = new ConfigMessage(0);
    /**
     * Presence bits are 1 for kind, 2 width, 4 height and 8 depth, so setting width and then depth
     * leaves 10.
     */
    private int bitFields;
    private int kind;
    private int width;
    private int height;
    private int depth;

    public ConfigMessage() {
    }

    public static ConfigMessageBuilder newBuilder() {
        return (ConfigMessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static ConfigMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final void setWidth(int value) {
        bitFields |= 2;
        width = value;
    }

    public final void setHeight(int value) {
        bitFields |= 4;
        height = value;
    }

    public final void setDepth(int value) {
        bitFields |= 8;
        depth = value;
    }

    public final void setKind(int value) {
        // Stores one less than the argument, so setKind(3) keeps 2 while still setting bit 1.
        kind = value - 1;
        bitFields |= 1;
    }

    @Override
    public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {
        // Codes are shifted down by one: 1 gives the byte 1, 3 message info, 4 a new message, 5 a
        // builder, 6 the default; 2 or any other code reaches the throw.
        switch (methodToInvoke - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objectArgs = {
                        "",
                        "",
                        KindType.verifier(),
                        "",
                        "",
                        ""
                };
                return MessageBase.newMessageInfo(
                        DEFAULT_INSTANCE, "", objectArgs
                );
            case 3:
                return new ConfigMessage(0);
            case 4:
                return new ConfigMessageBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
        }

        // Throwing null raises a NullPointerException for every unhandled code.
        throw null;
    }

    public ConfigMessage(int i) {
    }

    static {
        // Runs after DEFAULT_INSTANCE is assigned, because static initializers run in textual
        // order.
        MessageBase.registerDefaultInstance(ConfigMessage.class, DEFAULT_INSTANCE);
    }
}
