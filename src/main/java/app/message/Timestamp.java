/*
 * Immutable point in time as seconds plus nanoseconds, built through a Builder with both parts
 * starting at 0. The @Protobuf tags give seconds field number 1 and nanos field number 2. Neither
 * value is range-checked.
 */
package app.message;

import com.google.firebase.encoders.proto.Protobuf;

public final class Timestamp {

  public static final Timestamp DEFAULT_INSTANCE = new Builder().build();

  public final long seconds;
  public final long nanos;

  public Timestamp(long seconds, long nanos) {
    this.seconds = seconds;
    this.nanos = nanos;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @Protobuf(tag = 2)
  public long getNanos() {
    return this.nanos;
  }

  @Protobuf(tag = 1)
  public long getSeconds() {
    return this.seconds;
  }

  public static final class Builder {

    public long seconds = 0L;
    public long nanos = 0L;

    public Timestamp build() {
      return new Timestamp(this.seconds, this.nanos);
    }

    public Builder setSeconds(long value) { this.seconds = value; return this; }
    public Builder setNanos(long value) { this.nanos = value; return this; }
  }
}
