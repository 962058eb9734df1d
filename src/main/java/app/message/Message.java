/*
 * Top-level record built through a Builder and turned into bytes by encode, which hands the whole
 * object to ProtoEncoder. The @Protobuf tags 1 to 4 on the getters set the field numbers of
 * timestamp, entries, status and name.
 */
package app.message;

import com.google.firebase.encoders.proto.Protobuf;
import app.encoding.ProtoEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Message {

  public static final Message DEFAULT_INSTANCE = new Builder().build();

  public final Timestamp timestamp;
  public final List<Group> entries;
  public final Span status;
  public final String name;

  public Message(Timestamp timestamp, List<Group> entries, Span status, String name) {
    this.timestamp = timestamp;
    this.entries = entries;
    this.status = status;
    this.name = name;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @Protobuf(tag = 4)
  public String getName() {
    return this.name;
  }

  @Protobuf(tag = 3)
  public Span getStatus() {
    return this.status;
  }

  @Protobuf(tag = 2)
  public List<Group> getEntries() {
    return this.entries;
  }

  @Protobuf(tag = 1)
  public Timestamp getTimestamp() {
    return this.timestamp;
  }

  /** Serialize this message to bytes. */
  public byte[] encode() {
    return ProtoEncoder.encode(this);
  }

  public static final class Builder {

    /**
     * timestamp and status default to null, so DEFAULT_INSTANCE and any message built without
     * setting them carry null in those fields.
     */
    public Timestamp timestamp = null;
    public List<Group> entries = new ArrayList<>();
    public Span status = null;
    public String name = "";

    public Builder addEntry(Group value) { entries.add(value); return this; }

    public Message build() {
      // entries is wrapped, not copied. Calling addEntry on the same builder after build also adds
      // the group to the message already built.
      return new Message(
          this.timestamp, Collections.unmodifiableList(this.entries), this.status, this.name);
    }

    public Builder setName(String name) { this.name = name; return this; }
    public Builder setStatus(Span status) { this.status = status; return this; }

    public Builder setTimestamp(Timestamp timestamp) {
      this.timestamp = timestamp;
      return this;
    }
  }
}
