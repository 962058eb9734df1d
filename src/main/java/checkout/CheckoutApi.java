/*
 * Builds and sends the checkout HTTP calls, and checks an order locally before it is submitted.
 * buildEndpoint turns a relative name into a versioned path under /api/checkout. fetchGroupOrders
 * and startPaypalCheckout post Gson parameter maps to such paths. submitOrder first runs
 * findUnfinishedItems, then either answers locally for PayPal or posts to the payment detail's own
 * path. Every request is created by the shared API instance held in api and is marked tracked, and
 * each method returns the parsed response from call().
 */
package checkout;

import com.mivevex.shared.checkout.data.BuyerInfo;
import com.mivevex.shared.checkout.data.CheckoutConstants;
import com.mivevex.shared.checkout.data.ClientPrefs;
import com.mivevex.shared.checkout.data.GroupOrdersResponse;
import com.mivevex.shared.checkout.data.NotificationPrefs;
import com.mivevex.shared.checkout.data.Order;
import com.mivevex.shared.checkout.data.PayPalPaymentDetail;
import com.mivevex.shared.checkout.data.PaymentDetail;
import com.mivevex.shared.checkout.data.PaymentMethod;
import com.mivevex.shared.checkout.data.SaleItem;
import com.mivevex.shared.checkout.data.StartPaypalResponse;
import com.mivevex.shared.checkout.data.SubmitOrderResponse;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.util.BCLog;
import com.google.gson.reflect.TypeToken;
import app.download.HttpRequest;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CheckoutApi {
  /**
   * Shared API log; submitOrder writes the request URL to it after each non-PayPal submission.
   */
  public static final BCLog LOG = BCLog.API_LOG;

  private static final String ENDPOINT = "/api/checkout";
  /**
   * Version segment that buildEndpoint places between ENDPOINT and the relative name.
   */
  private static final int VERSION = 4;

  public ArrayList<Order> orders = null;
  /**
   * Taken from API.getInstance() at construction; it builds every request this class sends.
   */
  public final API api;

  public CheckoutApi() {
    api = API.getInstance();
  }

  /**
   * The name must not start with a slash, because the format supplies it: "group_orders" gives
   * "/api/checkout/4/group_orders". Locale.ENGLISH keeps the version digits ASCII whatever the
   * default locale.
   */
  public static String buildEndpoint(String urlEndpoint) {
    if (urlEndpoint.startsWith("/")) {
      throw new IllegalArgumentException("urlEndpoint must not start with a slash");
    }

    return String.format(Locale.ENGLISH, "%s/%d/%s", ENDPOINT, VERSION, urlEndpoint);
  }

  /**
   * buyerInfo must be non-null, since both of its getters are called. OAuth is turned on only when
   * Login reports a logged-in user, so a logged-out caller sends the request without it.
   */
  public GroupOrdersResponse fetchGroupOrders(ArrayList<SaleItem> items, BuyerInfo buyerInfo, ClientPrefs clientPrefs)
      throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
    String endpoint = buildEndpoint("group_orders");
    TypeToken<GroupOrdersResponse> type = new TypeToken<GroupOrdersResponse>() {};
    HttpRequest<GroupOrdersResponse> request = api.buildRequest(endpoint, type);
    request.setTracked(true);
    request.setUseOAuth(Login.getInstance().isLoggedIn());
    Map<String, Object> params = new HashMap<>();
    params.put("items", items);
    params.put("currency", buyerInfo.getBuyerCurrency());
    params.put("billing_country", buyerInfo.getBillingCountry());
    params.put("client_prefs", clientPrefs);
    request.usePostGsonParams(params);
    return request.call();
  }

  /**
   * Unlike fetchGroupOrders, client_prefs is left out of the body when null, while the other
   * values are put even when null.
   */
  public StartPaypalResponse startPaypalCheckout (SaleItem saleItem, ClientPrefs clientPrefs, String userAgent, String purchaseNote, NotificationPrefs notificationPrefs, String referrerCode)
      throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
    String endpoint = buildEndpoint("start_paypal_checkout");
    TypeToken<StartPaypalResponse> type = new TypeToken<StartPaypalResponse>() {};
    HttpRequest<StartPaypalResponse> request = api.buildRequest(endpoint, type);
    request.setTracked(true);
    request.setUseOAuth(Login.getInstance().isLoggedIn());
    Map<String, Object> params = new HashMap<>();
    params.put("item", saleItem);
    params.put("user_agent", userAgent);
    params.put("purchase_note", purchaseNote);
    params.put("notification_prefs", notificationPrefs);
    params.put("referrer_code", referrerCode);
    if (clientPrefs != null) {
      params.put("client_prefs", clientPrefs);
    }
    request.usePostGsonParams(params);
    return request.call();
  }

  /**
   * The checks run in a fixed order. Missing pieces throw UnavailableItemsException carrying the
   * list from findUnfinishedItems. Next, PayPal returns without a request. Only after that is the
   * order posted. A null paymentDetail is reported there as unfinished payment info, so it is
   * never dereferenced below.
   */
  public SubmitOrderResponse submitOrder (Order order, PaymentDetail paymentDetail, String purchaseNote, NotificationPrefs notifPrefs, String referrerCode)
        throws UnavailableItemsException, MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
    ArrayList<CheckoutConstants> unfinishedCategories = findUnfinishedItems(order, paymentDetail);
    if (unfinishedCategories.size() != 0) {
      throw new UnavailableItemsException("We have unfinished business!", unfinishedCategories);
    } else if (paymentDetail.getMethod() == PaymentMethod.PAYPAL) {
      // if the payment method is Paypal, the user has already given us their payment detail and we don't
      // need to send the payment detail again
      PayPalPaymentDetail payPal = (PayPalPaymentDetail) paymentDetail;
      // The response is built from the cart id and signature already stored on the PayPal detail,
      // with no network call.
      return new SubmitOrderResponse(payPal.getCartID(), payPal.getSig());
    } else {
      // The path comes from the payment detail rather than from buildEndpoint, so each payment
      // type selects its own endpoint.
      String endpoint = paymentDetail.getPath();
      TypeToken<SubmitOrderResponse> type = new TypeToken<SubmitOrderResponse>() {};
      HttpRequest<SubmitOrderResponse> request = api.buildRequest(endpoint, type);
      // Always authenticated, unlike the group-orders and PayPal start calls.
      request.setUseOAuth(true);
      request.setTracked(true);
      Map<String, Object> params = new HashMap<>();
      if (paymentDetail.getBuyer() != null) {
        params.put("buyer", paymentDetail.getBuyer());
      }
      params.put("payment", paymentDetail);
      params.put("items", order.getItems());
      params.put("total", order.getTotals().getTotal());
      params.put("notification_prefs", notifPrefs);
      params.put("referrer_code", referrerCode);
      // purchaseNote must be non-null; an empty note is simply left out of the body.
      if (!purchaseNote.isEmpty()) {
        params.put("purchase_note", purchaseNote);
      }

      request.usePostGsonParams(params);
      SubmitOrderResponse response = (SubmitOrderResponse) request.call();
      LOG.error("Http Request URL was " + request.getUrl());
      return response;
    }
  }

  /**
   * Collects every missing piece instead of stopping at the first, in the order shipping, items,
   * payment. An empty order with a null detail gives [UNFINISHED_ITEMS, UNFINISHED_PAYMENT_INFO];
   * the shipping check needs at least one item, so it cannot add anything in that case.
   */
  public ArrayList<CheckoutConstants> findUnfinishedItems(Order order, PaymentDetail detail) {
    ArrayList<CheckoutConstants> unfinishedItems = new ArrayList<>();
    // if there's no address for the first item of the order, the rest of the items don't need to be checked
    if (order.getItems().size() > 0 && order.getItems().get(0).getShippingAddress() == null && order.hasShipping())
      unfinishedItems.add(CheckoutConstants.UNFINISHED_SHIPPING_ADDRESS);
    if (order.getItems().size() == 0) {
      unfinishedItems.add(CheckoutConstants.UNFINISHED_ITEMS);
    }
    if (detail == null) {
      LOG.debug("There's no payment detail!");
      unfinishedItems.add(CheckoutConstants.UNFINISHED_PAYMENT_INFO);
    } else if (!order.checkPaymentMethods(detail.getMethod())) {
      LOG.debug("Our payment method is not supported :(:(");
      unfinishedItems.add(CheckoutConstants.UNFINISHED_PAYMENT_INFO);
    }
    return unfinishedItems;
  }
}
