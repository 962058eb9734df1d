/*
 * Builds the payloads passed to EventLogger and shortens exception descriptions for logging.
 * buildEventPayload copies the response code, debug message and optional sub-code, session and
 * detail from a BillingResult into an EventInfo, then wraps it with the event code and broadcast
 * action. buildProductPayload sets only the code and action. Each method catches failures, reports
 * them through Logger under the BillingLogger tag and returns null instead of throwing, so callers
 * must handle null.
 */
package app.billing.log;

import com.android.billingclient.api.BillingResult;
import billinginternal.EventInfo;
import billinginternal.EventInfoBuilder;
import billinginternal.EventPayload;
import billinginternal.EventPayloadBuilder;
import billinginternal.EventType;
import billinginternal.ProductPayload;
import billinginternal.ProductPayloadBuilder;
import billinginternal.SessionInfo;
import billinginternal.StringUtils;
import billinginternal.Logger;

public final class LogPayloads {

    public static final int NONE;

    static {
        NONE = 0;
        // Reading the field runs EventLogger's static setup.
        int ignored = EventLogger.defaultCode;
    }

    /**
     * Returns "SimpleClassName:message", cut to at most 40 characters.
     */
    public static String describeException(Exception exception) {
        if (exception == null) {
            return null;
        }

        try {

            String desc = exception.getClass().getSimpleName() +
                    ":" +
                    StringUtils.nullToEmpty(exception.getMessage());

            // Reading the field makes sure Logger is initialized.
            int ignored = Logger.initToken;
            int max = 40;
            // A 55-character description is cut to its first 40 characters; one of exactly 40
            // comes back unchanged.
            if (desc.length() > max) {
                return desc.substring(0, max);
            }

            return desc;
        } catch (Throwable e) {
            Logger.logException("BillingLogger", "Unable to get truncated exception info", e);
            return null;
        }
    }

    public static EventPayload buildEventPayload(SessionInfo sessionInfo, int eventCode, BillingResult result, String detail, EventType action) {
        try {
            EventInfoBuilder eventInfo = EventInfo.newBuilder();
            eventInfo.setCode(result.getResponseCode());
            eventInfo.setMessage(result.getDebugMessage());
            // A sub-code of 0 counts as absent and is left unset.
            if (result.getOnPurchasesUpdatedSubResponseCode() != 0) {
                eventInfo.setSubCode(result.getOnPurchasesUpdatedSubResponseCode());
            }
            if (sessionInfo != null) {
                eventInfo.setSessionInfo(sessionInfo);
            }
            if (detail != null) {
                eventInfo.setDetail(detail);
            }
            EventPayloadBuilder eventPayload = EventPayload.newBuilder();
            eventPayload.setEventInfo(eventInfo);
            eventPayload.setEventCode(eventCode);
            // BROADCAST_ACTION_UNSPECIFIED means no action, so the field is set only for a real
            // one; a null action or result throws inside the try and yields null.
            if (!action.equals(EventType.BROADCAST_ACTION_UNSPECIFIED)) {
                eventPayload.setBroadcastAction(action);
            }
            return (EventPayload) eventPayload.build();
        } catch (Throwable e) {
            Logger.logException("BillingLogger", "Unable to create logging payload", e);
        }
        return null;
    }

    public static ProductPayload buildProductPayload(int eventCode, EventType action) {
        try {
            ProductPayloadBuilder productPayload = ProductPayload.newBuilder();
            productPayload.setEventCode(eventCode);
            if (!action.equals(EventType.BROADCAST_ACTION_UNSPECIFIED)) {
                productPayload.setBroadcastAction(action);
            }
            return (ProductPayload) productPayload.build();
        } catch (Exception e) {
            Logger.logException("BillingLogger", "Unable to create logging payload", e);
        }
        return null;
    }
}
