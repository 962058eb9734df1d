package app.encoding;

import app.message.Duration;
import app.message.Group;
import app.message.GroupItem;
import app.message.Message;
import app.message.Span;
import app.message.Timestamp;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;
import com.google.firebase.encoders.proto.ProtobufEncoder;

/**
 * Encodes the app.message classes as protocol buffers, each field under the tag of its getter's
 * {@code @Protobuf}; null fields and empty strings are left out.
 */
public final class ProtoEncoder {

  private static final ProtobufEncoder ENCODER = ProtobufEncoder.builder()
      .registerEncoder(Message.class, (Message m, ObjectEncoderContext ctx) -> ctx
          .add(field("timestamp", 1), m.getTimestamp())
          .add(field("entries", 2), m.getEntries())
          .add(field("status", 3), m.getStatus())
          .add(field("name", 4), m.getName()))
      .registerEncoder(Group.class, (Group g, ObjectEncoderContext ctx) -> ctx
          .add(field("name", 1), g.getName())
          .add(field("items", 2), g.getItems()))
      .registerEncoder(GroupItem.class, (GroupItem i, ObjectEncoderContext ctx) -> {})
      .registerEncoder(Timestamp.class, (Timestamp t, ObjectEncoderContext ctx) -> ctx
          .add(field("seconds", 1), t.getSeconds())
          .add(field("nanos", 2), t.getNanos()))
      .registerEncoder(Span.class, (Span s, ObjectEncoderContext ctx) -> ctx
          .add(field("duration", 1), s.getDuration()))
      .registerEncoder(Duration.class, (Duration d, ObjectEncoderContext ctx) -> ctx
          .add(field("seconds", 1), d.getSeconds())
          .add(field("nanos", 2), d.getNanos()))
      .build();

  private ProtoEncoder() {}

  public static byte[] encode(Object message) {
    return ENCODER.encode(message);
  }

  private static FieldDescriptor field(String name, int tag) {
    return FieldDescriptor.builder(name).withProperty(AtProtobuf.builder().tag(tag).build()).build();
  }
}
