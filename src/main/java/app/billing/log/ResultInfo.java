package app.billing.log;

/**
 * What a ResultListener receives beside the billing result.
 */
public final class ResultInfo {
}
