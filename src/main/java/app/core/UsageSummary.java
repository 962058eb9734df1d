package app.core;

/** Represents the basic contents of a usage record. */
public final class UsageSummary {

  public long start;
  public long end;
  public int kind;

  public final ProtoUsage toProto() {
    ProtoUsageBuilder builder = ProtoUsage.newBuilder();
    builder.setDurationMillis((int) (end - start));
    int kind = this.kind;
    // kinds 1, 2 and 3 become 2, 3 and 4; anything else becomes 1
    builder.setKind(kind != 1 ? kind != 2 ? kind != 3 ? 1 : 4 : 3 : 2);
    return (ProtoUsage) builder.build();
  }
}
