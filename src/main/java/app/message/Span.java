/*
 * Wraps one Duration as field tag 1 for encoding. The builder's duration starts as null, so
 * DEFAULT_INSTANCE holds no Duration.
 */
package app.message;

import com.google.firebase.encoders.proto.Protobuf;

public final class Span {

  public static final Span DEFAULT_INSTANCE = new Builder().build();

  public final Duration duration;

  public Span(Duration duration) {
    this.duration = duration;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @Protobuf(tag = 1)
  public Duration getDuration() {
    return this.duration;
  }

  public static final class Builder {

    public Duration duration = null;

    public Span build() {
      return new Span(this.duration);
    }

    public Builder setDuration(Duration duration) { this.duration = duration; return this; }
  }
}
