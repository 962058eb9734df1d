/*
 * Message with a name and a value string, both starting empty, whose setters reject null and mark
 * presence bits 1 and 2. Its registered default instance backs newBuilder, and dynamicMethod
 * answers numeric codes.
 */
package app.core;

public final class NameValueMessage extends MessageBase implements MessageAccessor {
    private static final NameValueMessage DEFAULT_INSTANCE = new NameValueMessage();
    private int bitFields;
    private String name = "";
    private String value = "";

    public NameValueMessage() {
    }

    public static NameValueMessageBuilder newBuilder() {
        return (NameValueMessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static NameValueMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final void setName(String value) {
        // Dereferences the argument, so null throws NullPointerException before the presence bit
        // or the field changes.
        value.getClass();

        bitFields |= 1;
        name = value;
    }

    public final void setValue(String value) {
        value.getClass();

        bitFields |= 2;
        this.value = value;
    }

    @Override
    public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {
        // Code 1 gives byte 1, 3 message info, 4 a new message, 5 a builder and 6 the default; any
        // other code throws.
        switch (methodToInvoke - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objectArgs = {"", "", ""};
                return MessageBase.newMessageInfo(DEFAULT_INSTANCE, "", objectArgs);
            case 3:
                return new NameValueMessage();
            case 4:
                return new NameValueMessageBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
        }

        throw null;
    }

    static {
        MessageBase.registerDefaultInstance(NameValueMessage.class, DEFAULT_INSTANCE);
    }
}
