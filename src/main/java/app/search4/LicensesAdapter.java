/*
 * Shows a list of library licenses read from XML resources, one name per row. Tapping a row opens
 * a dialog with that library's full license text. The constructor parses everything up front, so
 * binding only reads the parsed entries.
 */
package app.search4;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.resources2.LayoutIds;
import app.resources2.ThemeIds;
import app.resources2.ViewIdRes;

import com.mivevex.shared.LegalLicensesParser;
import com.mivevex.shared.LegalLicensesParser.LicenseEntry;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class LicensesAdapter extends RecyclerView.Adapter<LicensesAdapter.LicenseHolder> {
  public List<LicenseEntry> licenses;

  public LicensesAdapter(Context context, final int resId) {
    LegalLicensesParser parser = new LegalLicensesParser();
    // The ThemeIds.themeOverlay resource is always parsed; a resId of 0 means no extra resource is
    // added.
    parser.addParser(context.getResources().getXml(ThemeIds.themeOverlay));
    if (resId != 0) {
      parser.addParser(context.getResources().getXml(resId));
    }
    // Licenses are read out before the parsers are closed below, since a closed resource parser
    // can no longer be read.
    licenses = parser.getLicenses();
    for (XmlPullParser pullParser : parser.getParsers()) {
      if (pullParser instanceof XmlResourceParser) {
        ((XmlResourceParser) pullParser).close();
      }
    }
  }

  @Override public void onBindViewHolder(LicenseHolder holder, int position) {
    holder.bind(licenses.get(position));
  }

  @Override public LicenseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.licenseItem, parent, false);
    return new LicenseHolder(view);
  }

  @Override public int getItemCount() {
    return licenses.size();
  }

  /**
   * <p/>
   * Internal view holder
   */
  public static class LicenseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Set by bind; onClick reads it, so a tap relies on the row having been bound.
     */
    public LicenseEntry license;

    public LicenseHolder(View view) {
      super(view);
      view.setOnClickListener(this);
    }

    public void bind(LicenseEntry entry) {
      this.license = entry;
      TextView nameView = itemView.findViewById(ViewIdRes.licenseName);
      nameView.setText(entry.libraryName);
    }

    @Override public void onClick(View view) {
      Context context = view.getContext();
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(license.libraryName).setMessage(license.licenseText).show();
    }
  }
}
