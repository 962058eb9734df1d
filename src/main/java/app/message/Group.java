/*
 * Names a list of GroupItem values for encoding, with name as tag 1 and items as tag 2. build
 * wraps the builder's list in an unmodifiable view rather than copying it. Adding to a list passed
 * to setItems after build therefore changes the built Group's items. The public constructor stores
 * the list as given.
 */
package app.message;

import com.google.firebase.encoders.proto.Protobuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Group {

  public static final Group DEFAULT_INSTANCE = new Builder().build();

  public final String name;
  public final List<GroupItem> items;

  public Group(String name, List<GroupItem> items) {
    this.name = name;
    this.items = items;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @Protobuf(tag = 2)
  public List<GroupItem> getItems() {
    return this.items;
  }

  @Protobuf(tag = 1)
  public String getName() {
    return this.name;
  }

  public static final class Builder {

    public String name = "";
    public List<GroupItem> items = new ArrayList<>();

    public Group build() {
      return new Group(this.name, Collections.unmodifiableList(this.items));
    }

    public Builder setItems(List<GroupItem> value) { this.items = value; return this; }
    public Builder setName(String name) { this.name = name; return this; }
  }
}
