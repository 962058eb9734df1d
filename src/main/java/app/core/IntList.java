package app.core;

public interface IntList extends ProtoList {
    void addInt(int value);

    IntList mutableCopyWithCapacity(int size);
}
