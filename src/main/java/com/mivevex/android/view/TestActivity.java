/*
 * Builds a manual check screen with two parts. A button shows a FullscreenDialog through an
 * anonymous subclass that supplies its layout. A list holds eighteen currency codes, each wrapped
 * in a CurrencyTest, which is a PurchaseInfo built with otherwise identical fixed arguments.
 * ArrayAdapter renders each row from the item's toString, so every row shows the formatted
 * currency string next to the currency name from CurrencyFormatter.
 */
package com.mivevex.android.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import activity.BaseActivity;
import api.Controllers;
import app.support2.CurrencyFormatter;
import app.ui.base.FullscreenDialog;
import com.mivevex.android.R;
import com.mivevex.android.purchasing.model.PurchaseInfo;

public class TestActivity extends BaseActivity {
    private ListView mCurrencies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_activity);

        Controllers.getViewUtils().setupActionBarRes(this, R.layout.action_bar_text, R.string.test_activity_name);

        findViewById(R.id.test_fullscreen_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The anonymous subclass only overrides getLayoutId, pointing it at the test
                // dialog layout.
                FullscreenDialog d = new FullscreenDialog(TestActivity.this) {
                    @Override
                    public int getLayoutId() {
                        return R.layout.test_fullscreen_dialog;
                    }
                };
                d.show();
            }
        });

        mCurrencies = (ListView) findViewById(R.id.currencies);
        // This three-argument ArrayAdapter puts each item's toString into the TextView with id
        // text_blob inside each row layout.
        ArrayAdapter<CurrencyTest> currencies = new ArrayAdapter<CurrencyTest>(this, R.layout.test_activity_currency_view, R.id.text_blob);

        currencies.add(new CurrencyTest("USD"));
        currencies.add(new CurrencyTest("AUD"));
        currencies.add(new CurrencyTest("GBP"));
        currencies.add(new CurrencyTest("CAD"));
        currencies.add(new CurrencyTest("CZK"));
        currencies.add(new CurrencyTest("DKK"));
        currencies.add(new CurrencyTest("EUR"));
        currencies.add(new CurrencyTest("HKD"));
        currencies.add(new CurrencyTest("HUF"));
        currencies.add(new CurrencyTest("ILS"));
        currencies.add(new CurrencyTest("JPY"));
        currencies.add(new CurrencyTest("MXN"));
        currencies.add(new CurrencyTest("NZD"));
        currencies.add(new CurrencyTest("NOK"));
        currencies.add(new CurrencyTest("PLN"));
        currencies.add(new CurrencyTest("SGD"));
        currencies.add(new CurrencyTest("SEK"));
        currencies.add(new CurrencyTest("CHF"));

        mCurrencies.setAdapter(currencies);
    }

    private class CurrencyTest extends PurchaseInfo {
        public CurrencyTest(String currency) {
            // Every row passes the same arguments apart from the currency, so any difference
            // between rows comes from currency formatting alone.
            super(currency, true, 10.0, false, true);
        }
        public String toString() {
            // Joins PurchaseInfo's currency string for this entry and the currency name looked up
            // from its currency and price, separated by " - ".
            return PurchaseInfo.getCurrencyString(this).toString() + " - " + CurrencyFormatter.getCurrencyName(TestActivity.this, getCurrency(), getPrice());
        }
    }
}
