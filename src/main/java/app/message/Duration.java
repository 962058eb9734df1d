/*
 * Immutable pair of whole seconds and nanoseconds, made through a Builder whose fields start at 0.
 * The @Protobuf tags 1 and 2 on the getters give the encoder's field numbers. Neither value is
 * range- or sign-checked.
 */
package app.message;

import com.google.firebase.encoders.proto.Protobuf;

public final class Duration {

  public static final Duration DEFAULT_INSTANCE = new Builder().build();

  public final long seconds;
  public final long nanos;

  public Duration(long seconds, long nanos) {
    this.seconds = seconds;
    this.nanos = nanos;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @Protobuf(tag = 1)
  public long getSeconds() {
    return this.seconds;
  }

  @Protobuf(tag = 2)
  public long getNanos() {
    return this.nanos;
  }

  public static final class Builder {

    public long seconds = 0L;
    public long nanos = 0L;

    public Duration build() {
      return new Duration(this.seconds, this.nanos);
    }

    public Builder setSeconds(long value) { this.seconds = value; return this; }
    public Builder setNanos(long value) { this.nanos = value; return this; }
  }
}
