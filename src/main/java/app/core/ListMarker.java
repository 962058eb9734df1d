package app.core;

public interface ListMarker extends ProtoList {
}
