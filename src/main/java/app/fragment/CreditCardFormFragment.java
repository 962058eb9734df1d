package app.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * A page of the what's-new pop-up. The pop-up's click listener hears the page's buttons.
 */
public class CreditCardFormFragment extends Fragment {

  public final View.OnClickListener listener;

  public CreditCardFormFragment(View.OnClickListener listener) {
    this.listener = listener;
  }

  /**
   * Hands a click on one of the page's buttons to the pop-up.
   */
  public void onButtonClick(View view) {
    listener.onClick(view);
  }
}
