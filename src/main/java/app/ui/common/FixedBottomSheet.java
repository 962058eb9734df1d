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
	public int I3() {
		return R.style.RoundedBottomSheetDialogTheme;
	}

	/**
	 * The sheet opens in STATE_EXPANDED. The 16 dp value is converted to pixels before use.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		BottomSheetDialog dialog = (BottomSheetDialog)super.onCreateDialog(savedInstanceState);

		BottomSheetBehavior<FrameLayout> bottomSheetBehavior = dialog.o();
		bottomSheetBehavior.Z0(BottomSheetBehavior.STATE_EXPANDED);
		bottomSheetBehavior.O0(false);
		bottomSheetBehavior.N0((int)Controllers.getSettingsManager().dpToPx(16));

		return dialog;
	}

	/**
	 * Acts only when the dialog is a BottomSheetDialog. Afterwards, back press no longer cancels
	 * it.
	 */
	public void lockSheet() {
		final Dialog dialog = H3();
		if (dialog instanceof BottomSheetDialog) {
			BottomSheetDialog btmShtDialog = (BottomSheetDialog)dialog;
			btmShtDialog.o().L0(false);
			dialog.setCancelable(false);
		}
	}

	@Override
	public void y2() {
		super.y2();
		// Stretches the parent container to full height when the parent is a ViewGroup.
		if (g3().getParent() instanceof ViewGroup) {
			((ViewGroup)g3().getParent()).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}
}
