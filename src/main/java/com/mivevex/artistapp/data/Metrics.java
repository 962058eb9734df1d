/*
 * Collects event types from any thread into a bounded 64-slot queue and sends them in batches to
 * the artist API from one dedicated background thread, which starts when the singleton is built.
 * record() only offers to the queue and never blocks. The sender thread waits for a first event,
 * sleeps five seconds so more can pile up, drains the rest into a reused list and makes one
 * synchronous statRecord call. flush() interrupts that thread so a pending wait or sleep ends
 * early and the batch goes out at once. Events beyond the 64-slot limit, and whole batches whose
 * call fails, are dropped.
 */
package com.mivevex.artistapp.data;

import android.support.annotation.NonNull;

import com.mivevex.shared.network.ArtistApi;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.util.BCLog;
import com.google.gson.annotations.SerializedName;
import com.google.j2objc.annotations.ObjectiveCName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Records metrics events by buffering them in a fixed-size in-memory
 * queue and sending them in batches from a background thread.  There
 * is no persistence; events that can't be queued or sent are discarded.
 */
public class Metrics
{

    // delay after the first queued event before sending a batch

    private static final long SEND_DELAY_MS = 5000L;

    // maximum number of items in queue before further queuing fails

    private static final int MAX_QUEUE_SIZE = 64;

    private static final BCLog log = BCLog.DATA_LOG;

    /**
     * Event constants that can be used for tracking.
     */

    public enum EventType
    {
        @SerializedName("artistapp_overview_plays_tap") OVERVIEW_PLAYS_TAP,
        @SerializedName("artistapp_overview_sales_tap") OVERVIEW_SALES_TAP,
        @SerializedName("artistapp_overview_message_tap") OVERVIEW_MESSAGE_TAP,
        @SerializedName("artistapp_overview_merch_needs_image_visible") OVERVIEW_MERCH_NEEDS_IMAGE_VISIBLE,
        @SerializedName("artistapp_overview_merch_needs_image_tap") OVERVIEW_MERCH_NEEDS_IMAGE_TAP,
        @SerializedName("artistapp_overview_ios_push_prompt_visible") OVERVIEW_IOS_PUSH_PROMPT_VISIBLE,
        @SerializedName("artistapp_overview_ios_push_prompt_tap") OVERVIEW_IOS_PUSH_PROMPT_TAP,

        @SerializedName("artistapp_activity_view") ACTIVITY_VIEW,
        @SerializedName("artistapp_activity_event_tap") ACTIVITY_EVENT_TAP,
        @SerializedName("artistapp_activity_new_follower_view") ACTIVITY_NEW_FOLLOWER_VIEW,
        @SerializedName("artistapp_activity_new_follower_tap") ACTIVITY_NEW_FOLLOWER_TAP,
        @SerializedName("artistapp_activity_new_sale_view") ACTIVITY_NEW_SALE_VIEW,
        @SerializedName("artistapp_activity_new_sale_tap") ACTIVITY_NEW_SALE_TAP,
        @SerializedName("artistapp_activity_sold_out_view") ACTIVITY_SOLD_OUT_VIEW,
        @SerializedName("artistapp_activity_sold_out_tap") ACTIVITY_SOLD_OUT_TAP,
        @SerializedName("artistapp_activity_low_inventory_view") ACTIVITY_LOW_INVENTORY_VIEW,
        @SerializedName("artistapp_activity_low_inventory_tap") ACTIVITY_LOW_INVENTORY_TAP,
        @SerializedName("artistapp_activity_new_subscriber_view") ACTIVITY_NEW_SUBSCRIBER_VIEW,
        @SerializedName("artistapp_activity_new_subscriber_tap") ACTIVITY_NEW_SUBSCRIBER_TAP,
        @SerializedName("artistapp_activity_new_comment_view") ACTIVITY_NEW_COMMENT_VIEW,
        @SerializedName("artistapp_activity_new_comment_tap") ACTIVITY_NEW_COMMENT_TAP,
        @SerializedName("artistapp_activity_new_dm_view") ACTIVITY_NEW_DM_VIEW,
        @SerializedName("artistapp_activity_new_dm_tap") ACTIVITY_NEW_DM_TAP,

        @SerializedName("artistapp_stats_view") STATS_VIEW,
        @SerializedName("artistapp_stats_tooltip_view") STATS_TOOLTIP_VIEW,

        @SerializedName("artistapp_play_stats_view") PLAY_STATS_VIEW,
        @SerializedName("artistapp_visitor_play_stats_view") VISITOR_PLAY_STATS_VIEW,
        @SerializedName("artistapp_supporter_play_stats_view") SUPPORTER_PLAY_STATS_VIEW,
        @SerializedName("artistapp_play_stats_time_slice_tap") PLAY_STATS_TIME_SLICE_TAP,
        @SerializedName("artistapp_play_stats_expand_talrevia") PLAY_STATS_EXPAND_TALREVIA,

        @SerializedName("artistapp_stats_view_has_sales") STATS_VIEW_HAS_SALES,
        @SerializedName("artistapp_nonzero_sales_stats_view") NONZERO_SALES_STATS_VIEW,
        @SerializedName("artistapp_sales_stats_time_slice_tap") SALES_STATS_TIME_SLICE_TAP,
        @SerializedName("artistapp_sales_stats_expand_item") SALES_STATS_EXPAND_ITEM,

        @SerializedName("artistapp_messages_view") MESSAGES_VIEW,
        @SerializedName("artistapp_messages_empty_view") MESSAGES_EMPTY_VIEW,
        @SerializedName("artistapp_messages_empty_tap") MESSAGES_EMPTY_TAP,

        @SerializedName("artistapp_message_compose_view") MESSAGE_COMPOSE_VIEW,
        @SerializedName("artistapp_message_compose_start") MESSAGE_COMPOSE_START,
        @SerializedName("artistapp_message_compose_abandon") MESSAGE_COMPOSE_ABANDON,

        @SerializedName("artistapp_message_filter_view") MESSAGE_FILTER_VIEW,
        @SerializedName("artistapp_message_filter_view_non_pro") MESSAGE_FILTER_VIEW_NON_PRO,

        @SerializedName("artistapp_pro_upsell_view_ios") PRO_UPSELL_VIEW_IOS,
        @SerializedName("artistapp_pro_upsell_view_android") PRO_UPSELL_VIEW_ANDROID,
        @SerializedName("artistapp_pro_upgrade_start_android") PRO_UPGRADE_START_ANDROID,
        @SerializedName("artistapp_pro_upgrade_complete_android") PRO_UPGRADE_COMPLETE_ANDROID,

        @SerializedName("artistapp_fan_list_view") FAN_LIST_VIEW,
        @SerializedName("artistapp_fan_list_fan_tap") FAN_LIST_FAN_TAP,
        @SerializedName("artistapp_fan_open_in_tellato") FAN_OPEN_IN_TELLATO,

        @SerializedName("artistapp_orders_view") ORDERS_VIEW,
        @SerializedName("artistapp_orders_no_merch_view") ORDERS_NO_MERCH_VIEW,
        @SerializedName("artistapp_orders_why_merch_tap") ORDERS_WHY_MERCH_TAP,
        @SerializedName("artistapp_orders_view_has_sales") ORDERS_VIEW_HAS_SALES,

        @SerializedName("artistapp_account_view") ACCOUNT_VIEW,
        @SerializedName("artistapp_account_pro_tap_android") ACCOUNT_PRO_TAP_ANDROID,
        @SerializedName("artistapp_account_push_notifications_tap") ACCOUNT_PUSH_NOTIFICATIONS_TAP,

        @SerializedName("artistapp_merch_list_view_not_empty") MERCH_LIST_VIEW_NOT_EMPTY,
        @SerializedName("artistapp_merch_list_view_empty") MERCH_LIST_VIEW_EMPTY,
        @SerializedName("artistapp_merch_list_why_merch_tap") MERCH_LIST_WHY_MERCH_TAP,
        @SerializedName("artistapp_merch_list_search") MERCH_LIST_SEARCH,

        @SerializedName("artistapp_label_artist_filter_view") LABEL_ARTIST_FILTER_VIEW,
        @SerializedName("artistapp_label_artist_filter_tap") LABEL_ARTIST_FILTER_TAP

    }

    // singleton implementation

    @NonNull public static Metrics getInstance() {
        // Eager singleton: sInstance is built during class initialization, so the first use of
        // Metrics, through record() or flush(), also starts the send thread.
        return sInstance;
    }

    private static final Metrics sInstance = new Metrics();

    /**
     * Capacity 64 bounds memory; offer() returns false once 64 events are waiting, and
     * recordInstance uses that result to decide to drop an event.
     */
    private final BlockingQueue<EventType> mQueue = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
    /**
     * Only send() uses this list, and only on the send thread, so it needs no locking; the same
     * list is reused for every batch.
     */
    private final List<EventType> mSendBuffer = new ArrayList<>(MAX_QUEUE_SIZE);

    // lifecycle

    private Metrics() {
        // Instance field initializers, including mSendThread declared below, run before this
        // constructor body even though they appear later in the source, so the thread exists when
        // start() is called.
        mSendThread.start();
    }

    private final Thread mSendThread = new Thread(new Runnable() {
        @Override public void run() {
            // Each send() call handles at most one batch; when it returns with zero events, the
            // loop simply starts another blocking take().
            while (true) {
                send();
            }
        }
    }, "ArtistAppMetrics");

    // record

    /**
     * Record the fact that the specified event occurred.
     *
     * @param eventType Type of event that occurred.
     */

    @ObjectiveCName("record:")
    public static void record(EventType eventType) {
        getInstance().recordInstance(eventType);
    }

    private void recordInstance(EventType eventType) {
        // The level check skips building the varargs array for the verbose call when verbose
        // logging is off.
        if (log.isLoggable(BCLog.Level.VERBOSE)) {
            log.verbose("Recording metrics event", eventType);
        }

        // offer() never waits, so callers on any thread return at once; when 64 events are already
        // queued, the new event is the one lost, not the older ones.
        if (!mQueue.offer(eventType)) {
            log.warn("Dropped metrics event", eventType,
                "because the queue is full");
        }
    }

    // flush

    /** Interrupt current send() call and immediately try to send. */

    public static void flush() {
        getInstance().flushInstance();
    }

    private void flushInstance() {
        // The interrupt ends a blocked take() or sleep() in send(). If the thread is busy
        // elsewhere, such as inside the network call, the interrupt stays pending, and the next
        // take() or sleep() throws at once, so that batch skips its five-second wait.
        mSendThread.interrupt();
    }

    // send

    private void send() {
        // Clearing here discards the previous batch, whether it was sent or failed.
        mSendBuffer.clear();

        try {
            // If the interrupt lands during take(), nothing is added here and the sleep is
            // skipped, so the buffer is still empty when draining starts.
            mSendBuffer.add(mQueue.take());

            Thread.sleep(SEND_DELAY_MS);
        }
        catch (InterruptedException e) {
            // expected when flush() interrupts the send thread

            log.debug(
                "Metrics send take()/sleep() interrupted probably due to flush() request");
        }

        // drain whatever might have arrived since last sleep started
        mQueue.drainTo(mSendBuffer, (MAX_QUEUE_SIZE - 1));

        // check for empty queue and return
        final int itemCount = mSendBuffer.size();
        // The drain limit of 63 plus the one taken event caps a batch at 64, and anything beyond
        // that stays queued for the next round. A zero count happens only when flush() interrupted
        // take() while the queue was empty.
        if (itemCount == 0) {
            log.info("Metrics send() found 0 events; sleeping");
            return;
        }

        // log when the batch has reached full capacity
        if (mSendBuffer.size() == MAX_QUEUE_SIZE) {
            // Example: one taken event plus the full 63-item drain gives 64, the most one batch
            // can hold, so more events may still be waiting in the queue.
            log.warn("Sending metrics queue was currently full with",
                itemCount, "items");
        }
        else
        {
            log.info("Sending", itemCount, "metrics events");
        }

        // try to send; on failure the events are discarded (no retries)
        try {
            // This call runs synchronously on the send thread, so record() callers never wait on
            // the network, and the next batch cannot start until this call returns or throws.
            ArtistApi.sync().statRecord(mSendBuffer).call();
        }
        catch (IOException | HttpRequestException ex) {
            // Events from a failed batch are not put back in the queue; the next send() clears
            // them and sends only newer events.
            log.warn("Sending", itemCount,
                "metrics events failed and will be discarded:", ex);
        }
    }
}
