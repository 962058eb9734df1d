/*
 * Bottom sheet listing a trader's name, contact lines and a help paragraph whose trailing label is
 * a tappable link. The details come in through the constructor and are saved as JSON in the
 * instance state; when the fragment manager rebuilds the dialog through the empty constructor,
 * onCreate restores them before onCreateView reads them.
 */
package app.checkout;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.R;
import com.mivevex.shared.util.BCGson;
import com.mivevex.tellato.purchasing.data.TraderDetails;

import util.StringUtils;

import app.databinding.PurchaseFlowTraderDetailsBinding;
import app.ui.common.BaseBottomSheetFragment;

public class TraderDetailsDialog extends BaseBottomSheetFragment {

    /**
     * Must be set before onCreateView, which reads it without a null check.
     */
    public TraderDetails details;

    /** For the fragment manager when it recreates the dialog; onCreate restores the details. */
    public TraderDetailsDialog() {
    }

    public TraderDetailsDialog(TraderDetails details) {
        this.details = details;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Skipped on first creation, so the value passed to the constructor is kept.
            details = BCGson.getCustomGson().fromJson(savedInstanceState.getString("details"), TraderDetails.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("details", BCGson.getCustomGson().toJson(details));
    }

    @Override
    public int getTheme() {
        return R.style.RoundedBottomSheetDialogTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PurchaseFlowTraderDetailsBinding binding = PurchaseFlowTraderDetailsBinding.inflate(inflater, container, false);

        binding.close.setOnClickListener(view -> dismiss());
        binding.traderName.setText(details.getName());

        SpannableStringBuilder traderInfo = new SpannableStringBuilder();
        // Each non-empty field adds one line ending in a newline, so the text ends with a newline,
        // and it stays empty if all four are empty. Example: only an address and an email give
        // "address\n" followed by the email line and "\n".
        if (!StringUtils.isEmpty(details.getAddress())) {
            traderInfo.append(details.getAddress());
            traderInfo.append("\n");
        }
        if (!StringUtils.isEmpty(details.getPhoneNumber())) {
            traderInfo.append(getString(R.string.purchase_flow_trader_phone, details.getPhoneNumber()));
            traderInfo.append("\n");
        }
        if (!StringUtils.isEmpty(details.getEmail())) {
            traderInfo.append(getString(R.string.purchase_flow_trader_email, details.getEmail()));
            traderInfo.append("\n");
        }
        if (!StringUtils.isEmpty(details.getRegistrationNumber())) {
            traderInfo.append(getString(R.string.purchase_flow_trader_registration_num, details.getRegistrationNumber()));
            traderInfo.append("\n");
        }
        binding.traderInfo.setText(traderInfo);

        SpannableStringBuilder help = new SpannableStringBuilder();
        help.append(getString(R.string.purchase_flow_trader_desc, details.getName()));
        // Offsets before and after the label appended next, so the link covers only that label.
        // Example: a 40-character description and an 11-character label put the span from 40 to
        // 51.
        int whatsThisBegin = help.length();
        help.append(getString(R.string.purchase_flow_trader_whats_this));
        int whatsThisEnd = help.length();
        help.setSpan(new URLSpan("https://help.example/hc/en-us/articles/21150678906519?from=app") {
            // Keeps the link's color and click but drops the underline.
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, whatsThisBegin, whatsThisEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        binding.traderHelp.setText(help);
        // Without this movement method, taps on the URLSpan are not handled.
        binding.traderHelp.setMovementMethod(LinkMovementMethod.getInstance());

        setCancelable(true);
        return binding.getRoot();
    }
}
