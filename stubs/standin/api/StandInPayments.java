// Stand-in for the payment services behind the checkout, which are not rebuilt: the card processor
// that the web API's card form hands a card to, and PayPal's page. Plain pages that a web view loads:
// - /page/spreedly_cc_form/1/card: the card form (name, number, expiry, security code, billing
//   country, and "save card" where show_save_card=1); it posts to /page/spreedly_cc_form/1/tokenize.
// - tokenize: the processor's check of the card (the number's check digit, an expiry to come, a
//   three or four figure code); a bad card answers the form with the reason; a good one gets a new
//   token, kept with the card in StandInData.cardTokens, and a page that goes on to the app's
//   bc-card-token://established address with the token and the card's details. The processor's
//   declining test card, 4000 0000 0000 0002, tokenizes but declines when it is charged
//   (StandInCheckout's card orders).
// - /paypal/<cart id>?token=<signature> (the address that start_paypal_checkout gives): PayPal's
//   page for the cart; its Pay (/paypal/<cart id>/pay) pays the cart and goes on to the web API's
//   download page (cart id and signature), which the app reads as the end of the checkout.
package standin.api;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInPayments {

    static final String FORM = "/page/spreedly_cc_form/1/card";
    static final String TOKENIZE = "/page/spreedly_cc_form/1/tokenize";
    /** The processor's test card that is declined when it is charged. */
    static final String DECLINED_CARD = "4000000000000002";

    static Object route(StandInData d, String baseUrl, String path, Map<String, String> p) {
        if (path.equals(FORM)) {
            return form(p, null);
        }
        if (path.equals(TOKENIZE)) {
            return tokenize(d, p);
        }
        if (path.startsWith("/paypal/")) {
            String[] parts = path.substring(8).split("/");
            StandInData.Cart cart = d.carts.get(Long.parseLong(parts[0]));
            if (cart == null || !cart.signature.equals(p.get("token"))) {
                return null;
            }
            return parts.length == 1 ? paypalPage(cart) : paypalPay(d, baseUrl, cart);
        }
        return null;
    }

    static StandInMedia.Bytes html(String body) {
        return new StandInMedia.Bytes("text/html; charset=utf-8",
                ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static String enc(Object value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    static StandInMedia.Bytes form(Map<String, String> p, String error) {
        boolean save = "1".equals(p.get("show_save_card"));
        return html((error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"" + TOKENIZE + "\">"
                + "<input name=\"full_name\"><input name=\"number\"><input name=\"month\"><input name=\"year\">"
                + "<input name=\"cvv\"><input name=\"billing_country\" value=\"US\">"
                + (save ? "<input type=\"hidden\" name=\"show_save_card\" value=\"1\">"
                        + "<input type=\"checkbox\" name=\"save_card\" value=\"1\">" : "")
                + "<button type=\"submit\">Submit</button></form>");
    }

    /** The card number's check digit (Luhn), over 12 to 19 figures. */
    static boolean validNumber(String number) {
        if (!number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        return sum % 10 == 0;
    }

    static String brand(String number) {
        return number.startsWith("4") ? "Visa" : number.matches("5[1-5].*") ? "MasterCard"
                : number.matches("3[47].*") ? "American Express" : number.startsWith("6011") ? "Discover" : "Card";
    }

    static Object tokenize(StandInData d, Map<String, String> p) {
        String number = p.getOrDefault("number", "").replaceAll("[ -]", "");
        String month = p.getOrDefault("month", "");
        String year = p.getOrDefault("year", "");
        if (!validNumber(number)) {
            return form(p, "The card number is not valid.");
        }
        if (!month.matches("[0-9]{1,2}") || !year.matches("[0-9]{2}|[0-9]{4}") || Integer.parseInt(month) < 1
                || Integer.parseInt(month) > 12) {
            return form(p, "The expiry date is not valid.");
        }
        int fullYear = year.length() == 2 ? 2000 + Integer.parseInt(year) : Integer.parseInt(year);
        if (YearMonth.of(fullYear, Integer.parseInt(month)).isBefore(YearMonth.now())) {
            return form(p, "The card has expired.");
        }
        if (!p.getOrDefault("cvv", "").matches("[0-9]{3,4}")) {
            return form(p, "The security code is not valid.");
        }
        String token = "standin-card-" + (d.cardTokens.size() + 1) + "-" + Integer.toHexString((number + fullYear).hashCode());
        String brand = brand(number);
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("number", number);
        card.put("name", p.get("full_name"));
        card.put("brand", brand);
        card.put("brand_slug", brand.toLowerCase().replace(' ', '_'));
        card.put("last4", number.substring(number.length() - 4));
        card.put("exp_month", Integer.parseInt(month));
        card.put("exp_year", fullYear);
        card.put("country", p.getOrDefault("billing_country", "US"));
        d.cardTokens.put(token, card);
        String next = "bc-card-token://established?payment_method_token=" + enc(token)
                + "&full_name=" + enc(card.get("name")) + "&last4=" + card.get("last4") + "&brand=" + enc(brand)
                + "&brand_slug=" + card.get("brand_slug") + "&billing_country=" + enc(card.get("country"))
                + "&month=" + month + "&year=" + fullYear + (p.containsKey("save_card") ? "&save_card=1" : "");
        return html("<meta http-equiv=\"refresh\" content=\"0; url=" + next.replace("&", "&amp;") + "\">");
    }

    static Object paypalPage(StandInData.Cart cart) {
        return html("<p>PayPal</p><form method=\"post\" action=\"/paypal/" + cart.id + "/pay?token=" + cart.signature
                + "\"><button type=\"submit\">Pay</button></form>");
    }

    /** Pays the cart as a card order does, then goes on to the web API's page of the paid cart. */
    static Object paypalPay(StandInData d, String baseUrl, StandInData.Cart cart) {
        cart.paid = true;
        StandInCheckout.collect(d, cart);
        String next = baseUrl + "download?cart_id=" + cart.id + "&sig=" + cart.signature;
        return html("<meta http-equiv=\"refresh\" content=\"0; url=" + next.replace("&", "&amp;") + "\">");
    }
}
