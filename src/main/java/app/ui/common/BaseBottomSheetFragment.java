/*
 * Bottom sheet fragment that returns its host activity cast to TrackingActivity.
 */
package app.ui.common;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BaseBottomSheetFragment extends BottomSheetDialogFragment {
	public TrackingActivity getTrackingActivity() {
		return (TrackingActivity)getActivity();
	}

}
