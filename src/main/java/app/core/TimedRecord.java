/*
 * Times one typed event. The type and start time are taken from ClockProvider at construction,
 * setEndTime must be called before toProto, and toProto converts both into a TimingMessage.
 */
package app.core;

import clock.ClockProvider;

public final class TimedRecord {
    public final int type;
    public final long startTime;
    public long endTime;

    public TimedRecord(TypedEvent event) {
        this.type = event.getType();
        this.startTime = ClockProvider.getInstance().currentTime();
    }

    public final boolean isSuccess() {
        return this.type == 2;
    }

    public final void setEndTime(long time) {
        this.endTime = time;
    }

    public final TimingMessage toProto() {
        TimingMessageBuilder builder = TimingMessage.newBuilder();
        // Types 1 to 4 map to 2 to 5, so type 2 gives 3; any other type keeps 1.
        int protoType = 1;

        switch (this.type) {
            case 2:
                protoType = 3;
                break;
            case 3:
                protoType = 4;
                break;
            case 4:
                protoType = 5;
                break;
            case 1:
                protoType = 2;
                break;
        }

        builder.setType(protoType);
        // The long difference is narrowed to int, which keeps only its low 32 bits.
        builder.setDuration((int) (this.endTime - this.startTime));
        return (TimingMessage) builder.build();
    }
}
