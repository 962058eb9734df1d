/*
 * Lets the user pick a package quantity and, when the package has options, one option, using two
 * spinners inflated from a layout into this vertical LinearLayout. setPurchasable shows the
 * control only for a PackageDetails and builds fresh adapters for it. QuantityAdapter lists 1 to
 * the maximum quantity, and OptionAdapter puts a title placeholder at position 0 ahead of the
 * options. Spinner selections are forwarded to the Listener as a 1-based quantity or the chosen
 * PackageOption. The row and dropdown layouts come from styled attributes, with built-in defaults.
 */
package com.mivevex.android.widget.purchasing;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.model.purchasing.Purchasable;
import com.mivevex.android.model.tralbuminfo.PackageDetails;
import com.mivevex.android.model.tralbuminfo.PackageOption;

/**
 * A control to let the user select an option and quantity of a package
 */

public class PackageOptionSelector extends LinearLayout {
    public interface Listener {
        void onQuantitySelected(int quantity);

        /**
         * Receives null when the title placeholder at position 0 is selected.
         */
        void onOptionSelected(PackageOption option);
    }

    private Spinner mQuantitySpinner;
    private Spinner mOptionSpinner;
    private QuantityAdapter mQuantityAdapter;
    private OptionAdapter mOptionAdapter;
    /**
     * Shown instead of the option spinner when the package has no options, and hidden when it
     * does.
     */
    private View mGapHack;
    private PackageDetails mPackageDetails;
    private Listener mListener;
    /**
     * Layout resource ids read once in extractAttributes and used only when setPurchasable builds
     * the adapters.
     */
    private int mQuantityLayout, mQuantityDropdownLayout, mOptionLayout, mOptionDropdownLayout;

    public PackageOptionSelector(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public PackageOptionSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public PackageOptionSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public PackageOptionSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setOrientation(VERTICAL);
        extractAttributes(attrs, defStyleAttr, defStyleRes);
        // Attaching to this view makes the spinners direct descendants, so the findViewById calls
        // below can find them.
        LayoutInflater.from(context).inflate(R.layout.package_option_selector, this, true);
        mQuantitySpinner = (Spinner)findViewById(R.id.quantity_spinner);
        mOptionSpinner = (Spinner)findViewById(R.id.option_spinner);
        mGapHack = findViewById(R.id.gap_hack);

        mQuantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is quantity 1, matching QuantityAdapter.getItem.
                if (mListener != null) { mListener.onQuantitySelected(position + 1); }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        mOptionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // getItem(0) is the placeholder and yields null here.
                if (mListener != null) { mListener.onOptionSelected(mOptionAdapter.getItem(position)); }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void extractAttributes(AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        if (attrs == null) {
            mQuantityLayout = R.layout.package_option_quantity_item;
            mQuantityDropdownLayout = R.layout.package_option_quantity_dropdown_item;
            mOptionLayout = R.layout.package_option_item;
            mOptionDropdownLayout = R.layout.package_option_dropdown_item;
        } else {
            // Indices 0 to 3 are quantity row, quantity dropdown, option row and option dropdown;
            // each falls back to the same default used when attrs is null.
            TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.PackageOptionSelector, defStyleAttr, defStyleRes);

            mQuantityLayout = arr.getResourceId(0, R.layout.package_option_quantity_item);
            mQuantityDropdownLayout = arr.getResourceId(1, R.layout.package_option_quantity_dropdown_item);
            mOptionLayout = arr.getResourceId(2, R.layout.package_option_item);
            mOptionDropdownLayout = arr.getResourceId(3, R.layout.package_option_dropdown_item);

            arr.recycle();
        }
    }

    public void setPurchasable(Purchasable purchasable) {
        // Anything that isn't a PackageDetails, null included, hides the control and clears the
        // stored package, so passing the same package again later rebuilds it.
        if (!(purchasable instanceof PackageDetails)) {
            setVisibility(GONE);
            mPackageDetails = null;
        } else if (mPackageDetails != purchasable) {
            setVisibility(VISIBLE);

            mPackageDetails = (PackageDetails)purchasable;
            // A new adapter is created on every package change, so the quantity selection starts
            // over.
            mQuantityAdapter = new QuantityAdapter(getContext(), mPackageDetails.getMaxPurchasableQuantity(), mQuantityLayout, mQuantityDropdownLayout);
            mQuantitySpinner.setAdapter(mQuantityAdapter);

            if (mPackageDetails.hasOptions()) {
                mGapHack.setVisibility(GONE);
                mOptionSpinner.setVisibility(VISIBLE);

                // The option title is used both as the spinner prompt and as the placeholder row's
                // text.
                mOptionSpinner.setPrompt(mPackageDetails.getOptionTitle());

                mOptionAdapter = new OptionAdapter(getContext(), mPackageDetails.getOptionTitle(), mPackageDetails.getOptions(), mOptionLayout, mOptionDropdownLayout);
                mOptionSpinner.setAdapter(mOptionAdapter);
            } else {
                mOptionSpinner.setVisibility(GONE);
                mGapHack.setVisibility(VISIBLE);
            }
        }
    }

    public void setListener(Listener listener) { mListener = listener; }

    /**
     * Lists quantities 1 through mMaxVal; position p stands for quantity p + 1, and a maximum of 0
     * gives an empty spinner.
     */
    private static class QuantityAdapter extends BaseAdapter {
        private final int mMaxVal;
        private final LayoutInflater mInflater;
        private final int mLayout, mDropdownLayout;

        public QuantityAdapter(Context context, int maxPurchasableQuantity, @LayoutRes int layout, @LayoutRes  int dropdownLayout) {
            mMaxVal = maxPurchasableQuantity;
            mLayout = layout;
            mDropdownLayout = dropdownLayout;
            mInflater = LayoutInflater.from(context);
        }

        @Override public int getCount() { return mMaxVal; }

        @Override public Object getItem(int position) { return position + 1; }

        @Override public long getItemId(int position) { return position + 1; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, but its text is always rewritten so it shows the quantity
            // for this position.
            if (convertView == null) { convertView = mInflater.inflate(mLayout, parent, false); }

            ((TextView)convertView.findViewById(R.id.value)).setText("" + (position + 1));

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Dropdown rows use their own layout but follow the same numbering as getView.
            if (convertView == null) { convertView = mInflater.inflate(mDropdownLayout, parent, false); }

            ((TextView)convertView.findViewById(R.id.value)).setText("" + (position + 1));

            return convertView;

        }
    }

    private static class OptionAdapter extends BaseAdapter {
        private final String mOptionTitle;
        private final PackageOption[] mOptions;
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final int mLayout, mDropdownLayout;

        public OptionAdapter(Context context, String optionTitle, PackageOption[] options, @LayoutRes int layout, @LayoutRes int dropdownLayout) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mLayout = layout;
            mDropdownLayout = dropdownLayout;
            mOptionTitle = optionTitle;
            mOptions = options;
        }

        /**
         * One extra row for the placeholder: 3 options give 4 rows, and row 2 maps to mOptions[1].
         */
        @Override public int getCount() { return mOptions.length + 1; }

        @Override public PackageOption getItem(int position) { return position == 0 ? null :  mOptions[position - 1]; }

        /**
         * The placeholder gets id 0; other rows use the option's own id.
         */
        @Override public long getItemId(int position) { return position == 0 ? 0 : mOptions[position - 1].getId(); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) { convertView = mInflater.inflate(mLayout, parent, false); }

            // In the closed spinner the placeholder shows the option title; an out-of-stock option
            // is shown disabled with the sold-out text.
            PackageOption option = getItem(position);
            TextView value = (TextView)convertView.findViewById(R.id.value);
            if (option != null) {
                if (option.isInStock()) {
                    value.setEnabled(true);
                    value.setText(option.getTitle());
                } else {
                    value.setEnabled(false);
                    value.setText(mContext.getString(R.string.package_option_item_sold_out, option.getTitle()));
                }
            } else {
                value.setEnabled(true);
                value.setText(mOptionTitle);
            }

            return convertView;
        }

        /**
         * The placeholder and out-of-stock options can't be chosen from the dropdown. getItem is
         * non-null here because position 0 is handled first.
         */
        @Override public boolean isEnabled(int position) { return position == 0 ? false  : getItem(position).isInStock(); }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored because the placeholder row is a bare View with no
            // R.id.value; reusing it for an option row would fail the lookup.
            PackageOption option = getItem(position);
            View container;
            if (option == null) {
                // the way a spinner works is it shows the first item on top. Because there's no list header we must
                // keep this empty.
                container = new View(mContext);
                // Zero height keeps the placeholder row from showing in the opened dropdown.
                AbsListView.LayoutParams layoutParams= new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);
                container.setLayoutParams(layoutParams);
            } else {
                // A fresh row is inflated on every call, with the same in-stock and sold-out
                // handling as getView.
                container = mInflater.inflate(mDropdownLayout, parent, false);

                TextView value = (TextView)container.findViewById(R.id.value);
                if (option.isInStock()) {
                    value.setEnabled(true);
                    value.setText(option.getTitle());
                } else {
                    value.setEnabled(false);
                    value.setText(mContext.getString(R.string.package_option_item_sold_out, option.getTitle()));
                }
            }

            return container;
        }
    }
}
