// Stand-in web API (StandInServer), the album, artist, merch, fan and discover pages:
// /api/mobile/24/currencies answers the store's currencies and countries of StandInData in the
// shape CurrencyManager and CurrencyFormatter read (info, rates, countries, digital_vat_rates).
package standin.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.api.StandInServer.obj;

public class StandInPages {

    static Object route(StandInData d, String baseUrl, String path, Map<String, String> p) {
        switch (path) {
        case "/api/mobile/24/currencies":
            return currencies(d);
        default:
            return null;
        }
    }

    /** /api/mobile/24/currencies: each currency's info and USD rate, the countries and their VAT rates. */
    static Map<String, Object> currencies(StandInData d) {
        Map<String, Object> info = new LinkedHashMap<>();
        Map<String, Object> rates = new LinkedHashMap<>();
        for (StandInData.Currency c : d.currencies.values()) {
            info.put(c.code, obj("long", c.longName, "plural", c.plural, "prefix_utf8", c.symbol,
                    "symbol", c.symbol, "places", c.places, "small_min_price", c.smallMinPrice,
                    "medium_min_price", c.mediumMinPrice));
            rates.put(c.code, c.usdRate);
        }
        List<Object> countries = new ArrayList<>();
        Map<String, Object> vat = new LinkedHashMap<>();
        for (StandInData.Country c : d.countries.values()) {
            StandInData.Currency currency = d.currencies.get(c.currency);
            countries.add(obj("code", c.code, "common_name", c.name, "currency_code", c.currency,
                    "currency_name", currency.longName));
            if (c.digitalVatRate > 0) {
                vat.put(c.code, c.digitalVatRate);
            }
        }
        return obj("info", info, "rates", rates, "countries", countries, "digital_vat_rates", vat);
    }
}
