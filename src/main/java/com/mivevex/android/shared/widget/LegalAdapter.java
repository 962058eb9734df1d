/*
 * Builds a list of license entries from the shared legal XML resource plus an optional extra one,
 * and shows each entry's library name as a RecyclerView row. Tapping a row opens an AlertDialog
 * with that entry's license text. All parsing happens once in the constructor, and the resource
 * parsers are then closed, so afterwards the adapter only serves the list it already holds.
 */
package com.mivevex.android.shared.widget;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.support.annotation.NonNull;
import android.support.annotation.XmlRes;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.bcandroidshared.R;
import com.mivevex.shared.LegalLicensesParser;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Displays a list of software included in this app; tapping an item shows its license in a dialog.
 */

public class LegalAdapter extends RecyclerView.Adapter<LegalAdapter.ViewHolder> {

    private List<LegalLicensesParser.LicenseEntry> mLegalItems;

    public LegalAdapter(@NonNull Context context, @XmlRes int additionalLegalXml) {
        super();
        LegalLicensesParser parser = new LegalLicensesParser();

        parser.addParser(context.getResources().getXml(R.xml.shared_legal));
        // A resource id of 0 means no extra file is given, so only nonzero ids are parsed.
        if (additionalLegalXml != 0) {
            parser.addParser(context.getResources().getXml(additionalLegalXml));
        }

        // The entries are read out before the loop below closes the parsers.
        mLegalItems = parser.getLicenses();
        for (XmlPullParser xmlParser : parser.getParsers()) {
            // XmlPullParser has no close method, so only parsers that are also XmlResourceParser
            // can be closed, through the cast.
            if (xmlParser instanceof XmlResourceParser) {
                ((XmlResourceParser)xmlParser).close();
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_legal_adapter_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(mLegalItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mLegalItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LegalLicensesParser.LicenseEntry mLegalItem;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        public void bind(LegalLicensesParser.LicenseEntry legalItem) {
            // The entry is stored because holders are recycled across positions; onClick shows
            // whichever entry was bound last, not the one the holder was created for.
            mLegalItem = legalItem;
            TextView name = (TextView) itemView.findViewById(R.id.name);
            name.setText(legalItem.libraryName);
        }

        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(v.getContext()).setTitle(mLegalItem.libraryName).setMessage(mLegalItem.licenseText).show();
        }

    }

}
