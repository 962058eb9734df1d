/*
 * Runs the CheckoutApi calls asynchronously and reports each outcome to a CheckoutCallback. Every
 * public method builds one task holding its arguments and starts it on
 * AsyncTask.THREAD_POOL_EXECUTOR. The task's doInBackground calls the matching CheckoutApi method.
 * Its onPostExecute passes the result and the inherited mThrowable, mapped through
 * CheckoutClientException.mapToCheckoutError, to one callback method. All tasks started through
 * INSTANCE share a single CheckoutApi.
 */
package checkout;

import com.mivevex.shared.checkout.CheckoutClientException;
import com.mivevex.shared.checkout.data.BuyerInfo;
import com.mivevex.shared.checkout.data.CheckoutConstants;
import com.mivevex.shared.checkout.data.ClientPrefs;
import com.mivevex.shared.checkout.data.GroupOrdersResponse;
import com.mivevex.shared.checkout.data.NotificationPrefs;
import com.mivevex.shared.checkout.data.Order;
import com.mivevex.shared.checkout.data.PaymentDetail;
import com.mivevex.shared.checkout.data.SaleItem;
import com.mivevex.shared.checkout.data.StartPaypalResponse;
import com.mivevex.shared.checkout.data.SubmitOrderResponse;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.util.AsyncTask;
import util.AsyncRequestTask;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

public class CheckoutRequests {

  /**
   * Process-wide instance returned by getInstance; the field is public and not final, so it can be
   * reassigned.
   */
  public static CheckoutRequests INSTANCE = new CheckoutRequests();
  /**
   * Created in the constructor and handed to every task this object starts.
   */
  public CheckoutApi checkoutApi;

  public CheckoutRequests() {
    checkoutApi = new CheckoutApi();
  }

  public static CheckoutRequests getInstance() {
    return INSTANCE;
  }

  public void fetchGroupOrders(ArrayList<SaleItem> items, BuyerInfo buyerInfo, ClientPrefs clientPrefs, CheckoutCallback callback) {
    GroupOrdersTask task = new GroupOrdersTask(checkoutApi, callback, items, buyerInfo, clientPrefs);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Only the first item of the order reaches the PayPal start call; see StartPaypalTask.
   */
  public void startPaypalCheckout(Order order, ClientPrefs clientPrefs, String userAgent, String purchaseNote, NotificationPrefs prefs, String referrerCode, CheckoutCallback callback) {
    StartPaypalTask task = new StartPaypalTask(checkoutApi, callback, order, clientPrefs, userAgent, purchaseNote, prefs, referrerCode);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void submitOrder(Order order, PaymentDetail paymentDetail, String purchaseNote, NotificationPrefs notifPrefs, String referrerCode, CheckoutCallback callback) {
    SubmitOrderTask task = new SubmitOrderTask(checkoutApi, callback, order, paymentDetail, purchaseNote, notifPrefs, referrerCode);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Runs the purely local findUnfinishedItems check on the pool and reports the missing pieces
   * through onValidate.
   */
  public void validateOrder(Order order, PaymentDetail detail, CheckoutCallback callback) {
    ValidateTask task = new ValidateTask(checkoutApi, callback, order, detail);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Carries the group-orders arguments from the calling thread to doInBackground; the fields are
   * final, so they stay as given at construction.
   */
  public static class GroupOrdersTask extends AsyncRequestTask<GroupOrdersResponse> {
    public final CheckoutApi api;
    public final CheckoutCallback callback;
    public final ArrayList<SaleItem> items;
    public final BuyerInfo buyerInfo;
    public final ClientPrefs prefs;

    public GroupOrdersTask(CheckoutApi api, CheckoutCallback callback, ArrayList<SaleItem> items, BuyerInfo buyerInfo, ClientPrefs prefs) {
      this.api = api;
      this.callback = callback;
      this.items = items;
      this.buyerInfo = buyerInfo;
      this.prefs = prefs;
    }

    @Override
    public GroupOrdersResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
      return api.fetchGroupOrders(items, buyerInfo, prefs);
    }

    @Override
    public void onPostExecute(GroupOrdersResponse result) {
      // Both the result and the mapped throwable are passed, so the callback must check the error
      // to know whether the result is meaningful.
      callback.onGroupOrders(result, CheckoutClientException.mapToCheckoutError(mThrowable));
    }
  }

  /**
   * Holds a whole Order but forwards only its first item, along with the other start arguments.
   */
  public static class StartPaypalTask extends AsyncRequestTask<StartPaypalResponse> {
    public final CheckoutApi api;
    public final CheckoutCallback callback;
    public final Order order;
    public final ClientPrefs clientPrefs;
    public final String userAgent;
    public final String purchaseNote;
    public final NotificationPrefs notificationPrefs;
    public final String referrerCode;

    public StartPaypalTask(CheckoutApi api, CheckoutCallback callback, Order order, ClientPrefs clientPrefs, String userAgent, String purchaseNote, NotificationPrefs prefs, String referrerCode) {
      this.api = api;
      this.callback = callback;
      this.order = order;
      this.clientPrefs = clientPrefs;
      this.userAgent = userAgent;
      this.purchaseNote = purchaseNote;
      this.notificationPrefs = prefs;
      this.referrerCode = referrerCode;
    }

    @Override
    public StartPaypalResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
      // An order with no items makes get(0) throw IndexOutOfBoundsException here, on the
      // background thread.
      return api.startPaypalCheckout(order.getItems().get(0), clientPrefs, userAgent, purchaseNote, notificationPrefs, referrerCode);
    }

    @Override
    public void onPostExecute(StartPaypalResponse response) {
      callback.onStartPaypal(response, CheckoutClientException.mapToCheckoutError(mThrowable));
    }
  }

  /**
   * Forwards to CheckoutApi.submitOrder, which can throw UnavailableItemsException for an
   * incomplete order before any request is made.
   */
  public static class SubmitOrderTask extends AsyncRequestTask<SubmitOrderResponse> {
    public final CheckoutApi api;
    public final CheckoutCallback callback;
    public final Order order;
    public final PaymentDetail detail;
    public final String purchaseNote;
    public final NotificationPrefs prefs;
    public final String referrerCode;

    public SubmitOrderTask(CheckoutApi api, CheckoutCallback callback, Order order, PaymentDetail detail, String purchaseNote, NotificationPrefs prefs, String referrerCode) {
      this.api = api;
      this.callback = callback;
      this.order = order;
      this.detail = detail;
      this.purchaseNote = purchaseNote;
      this.prefs = prefs;
      this.referrerCode = referrerCode;
    }

    @Override
    public SubmitOrderResponse doInBackground() throws UnavailableItemsException, MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
      return api.submitOrder(order, detail, purchaseNote, prefs, referrerCode);
    }

    @Override
    public void onPostExecute(SubmitOrderResponse response) {
      callback.onSubmitOrder(response, CheckoutClientException.mapToCheckoutError(mThrowable));
    }
  }

  /**
   * Its doInBackground declares no exceptions, since findUnfinishedItems only reads the order and
   * the detail.
   */
  public static class ValidateTask extends AsyncRequestTask<List<CheckoutConstants>> {
    public final CheckoutApi api;
    public final CheckoutCallback callback;
    public final Order order;
    public final PaymentDetail detail;

    public ValidateTask(CheckoutApi api, CheckoutCallback callback, Order order, PaymentDetail detail) {
      this.api = api;
      this.callback = callback;
      this.order = order;
      this.detail = detail;
    }

    @Override
    public List<CheckoutConstants> doInBackground() {
      return api.findUnfinishedItems(order, detail);
    }

    @Override
    public void onPostExecute(List<CheckoutConstants> result) {
      callback.onValidate(result, CheckoutClientException.mapToCheckoutError(mThrowable));
    }
  }

  /**
   * One method per task type; each one receives that task's result and the error mapped from that
   * task's mThrowable.
   */
  public interface CheckoutCallback {
    void onGroupOrders(GroupOrdersResponse response, Throwable error);
    void onStartPaypal(StartPaypalResponse response, Throwable error);
    void onSubmitOrder(SubmitOrderResponse response, Throwable error);
    void onValidate(List<CheckoutConstants> missing, Throwable error);
  }
}
