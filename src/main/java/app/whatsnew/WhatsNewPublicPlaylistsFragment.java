/*
 * Inflates the what's-new page about public playlists, filling its body text with a formatted
 * string whose icon argument is an inline drawable, and wires a go button and a cancel button.
 */
package app.whatsnew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.model.ModelController;

import app.databinding.WhatsNewPublicPlaylistsBetaBinding;
import app.fragment.CreditCardFormFragment;
import app.search4.DrawableSpan;

import java.util.HashMap;
import java.util.Map;

public class WhatsNewPublicPlaylistsFragment extends CreditCardFormFragment {
  
  /**
   * The superclass keeps the listener, which is later attached directly to the cancel button.
   */
  public WhatsNewPublicPlaylistsFragment(View.OnClickListener listener) {
    super(listener);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    final WhatsNewPublicPlaylistsBetaBinding binding = WhatsNewPublicPlaylistsBetaBinding.inflate(inflater, container, false);
    
    Context context = getContext();
    // The binding is inflated before this check, but a fragment without a context returns a null
    // view.
    if (context == null) {
      return null;
    }
  
    Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.whats_new_make_public, null);
    Map<String, Object> args = new HashMap<>();
    // If the drawable fails to load, the icon argument falls back to an empty string so the text
    // can still be formatted.
    args.put("icon", (drawable == null) ? "" : new DrawableSpan(drawable));
    
    int color = ContextCompat.getColor(context, R.color.white);
    Spanned text2 = Utils.formatSpanned(context.getString(R.string.whats_new_public_playlists_text2), args, color);
    binding.text2.setText(text2);
    
    // Only the label depends on whether playlists are available. A click always opens the
    // collection tab and then passes the view to onButtonClick.
    if (ModelController.getInstance().isPlaylistsAvailable()) {
      binding.goButton.setText(context.getString(R.string.whats_new_public_playlists_go_playlists));
    } else {
      binding.goButton.setText(context.getString(R.string.whats_new_public_playlists_go_new_playlist));
    }
    binding.goButton.setOnClickListener(v -> {
      TellaTo.getInstance().openCollectionTab();
      onButtonClick(v);
    });
    
    // The cancel label is parsed as HTML before it is set.
    binding.cancelButton.setText(Utils.fromHtml(context.getString(R.string.whats_new_cancel)));
    binding.cancelButton.setOnClickListener(listener);
    return binding.getRoot();
  }

}
