/*
 * Rounded bottom sheet that opens fully expanded and sits 16 dp below the top rather than sizing
 * to its content. On start it stretches its container to full height. lockSheet makes it neither
 * draggable nor cancelable.
 */
package app.ui.common;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import api.Controllers;
import com.mivevex.android.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class FixedBottomSheet extends BaseBottomSheetFragment {

	@Override
	public int getTheme() {
		return R.style.RoundedBottomSheetDialogTheme;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		BottomSheetDialog dialog = (BottomSheetDialog)super.onCreateDialog(savedInstanceState);

		BottomSheetBehavior<FrameLayout> bottomSheetBehavior = dialog.getBehavior();
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		// With fitToContents off, the expanded offset applies, so the sheet's top stays 16 dp from
		// the top.
		bottomSheetBehavior.setFitToContents(false);
		bottomSheetBehavior.setExpandedOffset((int)Controllers.getViewUtils().dpToPx(16));

		return dialog;
	}

	public void lockSheet() {
		final Dialog dialog = getDialog();
		// Does nothing before the dialog exists or when it is not a BottomSheetDialog.
		if (dialog instanceof BottomSheetDialog) {
			BottomSheetDialog btmShtDialog = (BottomSheetDialog)dialog;
			btmShtDialog.getBehavior().setDraggable(false);
			dialog.setCancelable(false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (requireView().getParent() instanceof ViewGroup) {
			((ViewGroup)requireView().getParent()).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}
}
