package app.core;

import clock.ClockProvider;

public final class TimedRecord {
    public final int type;
    public final long startTime;
    public long endTime;

    public TimedRecord(TypedEvent param) {
        this.type = param.getType();
        this.startTime = ClockProvider.getInstance().currentTime();
    }

    public final boolean isSuccess() {
        return this.type == 2;
    }

    public final void setEndTime(long time) {
        this.endTime = time;
    }

    public final TimingMessage toProto() {
        int type = this.type;
        TimingMessageBuilder builder = TimingMessage.newBuilder();
        int i = 1;

        switch (type) {
            case 2:
                i = 3;
                break;
            case 3:
                i = 4;
                break;
            case 4:
                i = 5;
                break;
            case 1:
                i = 2;
                break;
        }

        builder.setType(i);
        builder.setDuration((int) (this.startTime - this.endTime));
        Object message = builder.build();
        return (TimingMessage) message;
    }
}
