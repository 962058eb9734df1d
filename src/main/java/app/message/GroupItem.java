package app.message;

/**
 * One item of a Group.
 */
public final class GroupItem {
}
