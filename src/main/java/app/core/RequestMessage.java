/*
 * Message holding a nested RequestConfig, a bitFields int, and size and limit ints. A default
 * instance is registered with MessageBase when the class loads, and dynamicMethod maps numeric
 * codes to it, to new instances, to builders or to message info that carries the size and limit
 * verifiers.
 */
package app.core;

public final class RequestMessage extends MessageBase implements MessageAccessor {
    private static final RequestMessage DEFAULT_INSTANCE = new RequestMessage(0);
    private RequestConfig config_;
    private int bitFields;
    private int size;
    private int limit;

    public RequestMessage() {
    }

    public static RequestMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {
        // Code 1 gives byte 1, 3 message info, 4 a new message, 5 a builder and 6 the default;
        // anything else throws.
        switch (methodToInvoke - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objectArgs = {
                        "",
                        "",
                        "",
                        SizeVerifier.INSTANCE,
                        "",
                        LimitVerifier.INSTANCE
                };
                return MessageBase.newMessageInfo(
                        DEFAULT_INSTANCE,
                        "",
                        objectArgs
                );
            case 3:
                return new RequestMessage(0);
            case 4:
                return new RequestMessageBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
        }

        throw null;
    }

    public RequestMessage(int unused) {
    }

    static {
        MessageBase.registerDefaultInstance(RequestMessage.class, DEFAULT_INSTANCE);
    }
}
