/*
 * Vertical layout with a quantity spinner and, for packages that have options, an option spinner.
 * Both are filled when setPurchasable receives a PackageDetails. The quantity adapter turns a
 * maximum count into rows 1..max. The option adapter puts a placeholder row, labelled with the
 * option title, before the real options and disables rows that are out of stock. Spinner
 * selections are passed to a PackageOptionListener as a 1-based quantity or as the chosen
 * PackageOption, which is null for the placeholder. Item and dropdown row layouts can be
 * overridden through layout attributes and must contain a TextView with id value.
 */
package com.mivevex.android.purchasing.widget;

import android.content.Context;
import android.content.res.TypedArray;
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

import androidx.annotation.LayoutRes;

import com.mivevex.android.R;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.PackageOption;

import app.resources.StyleableIds;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class PackageOptionSelector extends LinearLayout {

	/**
	 * May be null; selections made while it is unset are not reported.
	 */
	private PackageOptionListener listener;
	private QuantityAdapter quantityAdapter;
	private PackageOptionAdapter optionAdapter;
	/**
	 * The package currently shown. setPurchasable compares by identity, so passing the same object
	 * again keeps the existing adapters and spinner selections.
	 */
	private PackageDetails packageDetails;

	/**
	 * Read in initAttributes and passed to each adapter when setPurchasable builds it.
	 */
	private @LayoutRes int quantityItemLayout;
	private @LayoutRes int quantityDropdownLayout;
	private @LayoutRes int optionItemLayout;
	private @LayoutRes int optionDropdownLayout;

	// views
	private Spinner quantitySpinner;
	private Spinner optionSpinner;
	/**
	 * Shown in place of the option spinner when the package has no options, and hidden when it has
	 * them.
	 */
	private View gapHack;

	public PackageOptionSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0, 0);
	}

	private void initAttributes(AttributeSet att, int defStyleAttr, int defStyleRes) {
		if(att == null) {
			quantityItemLayout = R.layout.package_option_quantity_item;
			quantityDropdownLayout = R.layout.package_option_quantity_dropdown_item;
			return;
		}

		// Attribute indices map in reverse order: 0 is option dropdown, 1 is option item, 2 is
		// quantity dropdown and 3 is quantity item, each falling back to its bundled layout.
		TypedArray a = getContext().obtainStyledAttributes(att, StyleableIds.PACKAGE_OPTION_SELECTOR, defStyleAttr, defStyleRes);
		quantityItemLayout = a.getResourceId(3, R.layout.package_option_quantity_item);
		quantityDropdownLayout = a.getResourceId(2, R.layout.package_option_quantity_dropdown_item);
		optionItemLayout = a.getResourceId(1, R.layout.package_option_item);
		optionDropdownLayout = a.getResourceId(0, R.layout.package_option_dropdown_item);
		a.recycle();
	}

	private void init(Context context, AttributeSet att, int defStyleAttr, int defStyleRes) {
		setOrientation(LinearLayout.VERTICAL);

		initAttributes(att, defStyleAttr, defStyleRes);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Attaches the inflated layout to this view, so findViewById below can locate the spinners
		// among its children.
		inflater.inflate(R.layout.package_option_selector, this, true);

		quantitySpinner = (Spinner) findViewById(R.id.quantity_spinner);
		optionSpinner = (Spinner) findViewById(R.id.option_spinner);
		gapHack = findViewById(R.id.gap_hack);

		quantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if(listener != null) {
					// Spinner positions are 0-based and quantities 1-based: position 2 reports
					// quantity 3.
					listener.onQuantitySelected(position + 1);
				}
			}

			@Override public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		optionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if(listener != null) {
					// Position 0 is the placeholder row, for which getItem returns null, so the
					// listener can receive null.
					listener.onOptionSelected(optionAdapter.getItem(position));
				}
			}

			@Override public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	public void setListener(PackageOptionListener listener) {
		this.listener = listener;
	}

	public void setPurchasable(Purchasable purchasable) {
		// A non-package purchasable hides the selector and clears packageDetails, so showing a
		// package afterwards always rebuilds the adapters.
		if(!(purchasable instanceof PackageDetails)) {
			setVisibility(GONE);
			packageDetails = null;
			return;
		}
		if(packageDetails == purchasable) {
			return;
		}

		setVisibility(VISIBLE);
		packageDetails = (PackageDetails) purchasable;

		// The row count equals getMaxPurchasableQuantity; a maximum of 0 leaves the quantity
		// spinner with no rows.
		quantityAdapter = new QuantityAdapter(getContext(), packageDetails.getMaxPurchasableQuantity(), quantityItemLayout, quantityDropdownLayout);
		quantitySpinner.setAdapter(quantityAdapter);

		if(packageDetails.hasOptions()) {
			gapHack.setVisibility(GONE);
			optionSpinner.setVisibility(VISIBLE);
			// The option title serves both as the dropdown prompt and as the label of the
			// placeholder row at position 0.
			optionSpinner.setPrompt(packageDetails.getOptionTitle());
			optionAdapter = new PackageOptionAdapter(getContext(), packageDetails.getOptionTitle(), packageDetails.getOptions(), optionItemLayout, optionDropdownLayout);
			optionSpinner.setAdapter(optionAdapter);
		}
		else {
			optionSpinner.setVisibility(GONE);
			gapHack.setVisibility(VISIBLE);
		}
	}

	/**
	 * Has no backing list: each row's value is derived from its position, so rows run from 1 to
	 * maxQuantity.
	 */
	private static class QuantityAdapter extends BaseAdapter {

		private final int maxQuantity;
		private final LayoutInflater inflater;
		private final int itemLayoutRes;
		private final int dropdownItemLayoutRes;

		public QuantityAdapter(Context context, int maxQuantity, int itemLayoutRes, int dropdownItemLayoutRes) {
			this.maxQuantity = maxQuantity;
			this.itemLayoutRes = itemLayoutRes;
			this.dropdownItemLayoutRes = dropdownItemLayoutRes;
			inflater = LayoutInflater.from(context);
		}

		@Override public int getCount() {
			return maxQuantity;
		}

		@Override public Object getItem(int position) {
			// Item and id are both the quantity itself, for example 4 at position 3.
			return position + 1;
		}

		@Override public long getItemId(int position) {
			return position + 1;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when given; both quantity layouts must contain a TextView with id
			// value.
			if(convertView == null) {
				convertView = inflater.inflate(itemLayoutRes, parent, false);
			}
			TextView value = (TextView) convertView.findViewById(R.id.value);
			value.setText(String.format(Locale.getDefault(), "%d", position + 1));
			return convertView;
		}

		@Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(dropdownItemLayoutRes, parent, false);
			}
			TextView value = (TextView) convertView.findViewById(R.id.value);
			value.setText(String.format(Locale.getDefault(), "%d", position + 1));
			return convertView;
		}
	}

	/**
	 * Position 0 is a placeholder, and positions 1..n map to options[position - 1]. With 3 options
	 * the count is 4, and position 2 returns options[1].
	 */
	private static class PackageOptionAdapter extends BaseAdapter {

		/**
		 * Holds the context weakly, and the view methods check that it is still available before
		 * they read strings.
		 */
		private final WeakReference<Context> contextRef;
		private final String allLabel;
		private final PackageOption[] options;
		private final LayoutInflater inflater;
		private final int itemLayoutRes;
		private final int dropdownItemLayoutRes;

		public PackageOptionAdapter(Context context, String allLabel, PackageOption[] options, int itemLayoutRes, int dropdownItemLayoutRes) {
			contextRef = new WeakReference<>(context);
			inflater = LayoutInflater.from(context);
			this.itemLayoutRes = itemLayoutRes;
			this.dropdownItemLayoutRes = dropdownItemLayoutRes;
			this.allLabel = allLabel;
			this.options = options;
		}

		@Override public boolean isEnabled(int position) {
			// The placeholder and sold-out options are disabled, so they cannot be picked from the
			// open dropdown.
			if(position == 0) {
				return false;
			}
			return getItem(position).isInStock();
		}

		@Override public int getCount() {
			return options.length + 1;
		}

		@Override public PackageOption getItem(int position) {
			if(position == 0) {
				return null;
			}
			return options[position - 1];
		}

		@Override public long getItemId(int position) {
			if(position == 0) {
				// The placeholder gets id 0, and real rows use the option's own id.
				return 0;
			}
			return options[position - 1].getId();
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(itemLayoutRes, parent, false);
			}
			Context context = contextRef.get();
			// Without a context the sold-out string cannot be loaded, so the inflated or recycled
			// view is returned as it is.
			if(context == null) {
				return convertView;
			}

			PackageOption option = getItem(position);
			TextView valueView = (TextView) convertView.findViewById(R.id.value);

			// The closed spinner shows the option title, or the sold-out string with the title and
			// a disabled text view, or allLabel for the placeholder.
			if(option != null) {
				if(option.isInStock()) {
					valueView.setEnabled(true);
					valueView.setText(option.getTitle());
				}
				else {
					valueView.setEnabled(false);
					valueView.setText(context.getString(R.string.package_option_item_sold_out, option.getTitle()));
				}
			}
			else {
				valueView.setEnabled(true);
				valueView.setText(allLabel);
			}
			return convertView;
		}

		@Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
			PackageOption option = getItem(position);
			Context context = contextRef.get();
			if(context == null) {
				return null;
			}

			// In the open list the placeholder becomes a zero-height plain View, so it takes no
			// space.
			if(option == null) {
				View view = new View(context);
				view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
				return view;
			}

			// Always inflates a new row instead of reusing convertView, because a recycled view
			// may be the zero-height placeholder, which has no value TextView.
			convertView = inflater.inflate(dropdownItemLayoutRes, parent, false);
			TextView valueView = (TextView) convertView.findViewById(R.id.value);

			if(option.isInStock()) {
				valueView.setEnabled(true);
				valueView.setText(option.getTitle());
			}
			else {
				valueView.setEnabled(false);
				valueView.setText(context.getString(R.string.package_option_item_sold_out, option.getTitle()));
			}
			return convertView;
		}
	}

	/**
	 * Quantities arrive 1-based, and onOptionSelected gets null when the placeholder row is
	 * selected.
	 */
	public interface PackageOptionListener {
		void onQuantitySelected(int quantity);

		void onOptionSelected(PackageOption selected);
	}
}
