/*
 * Shows a non-empty playlist description with an edit icon drawn over a two-space prefix. Tapping
 * the box opens a DescriptionEditorSheet, prefilled with the displayed text minus that prefix and
 * wired to the edit listener.
 */
package app.playlist.edit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;

import app.playlist2.PlaylistActionListener;
import app.search4.DrawableSpan;

public class DescriptionViewHolder extends RecyclerView.ViewHolder {
    public final TextView descriptionView;
    public final PlaylistActionListener editListener;

    public DescriptionViewHolder(final View itemView, final PlaylistActionListener listener, final FragmentManager fragmentManager, final String description) {
        super(itemView);
        final LinearLayout descriptionBox = itemView.findViewById(R.id.playlist_description_box);
        this.editListener = listener;
        this.descriptionView = itemView.findViewById(R.id.playlist_description);
        descriptionView.setText(buildDescription(itemView.getContext(), description));


        descriptionBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                DescriptionEditorSheet descriptionEditor = new DescriptionEditorSheet();
                descriptionEditor.setSaveListener(editListener);
                // Both prefix spaces are removed, e.g. "  Hi" becomes "Hi".
                String currentText = descriptionView.getText().toString().replaceFirst("^  ", "");
                descriptionEditor.setDescription(currentText);
                descriptionEditor.show(fragmentManager, null);
            }
        });
    }

    public SpannableString buildDescription(Context context, String contents) {
        // The first space is covered by the icon span over range 0 to 1, and the second acts as a
        // gap. Example: "Hi" becomes "  Hi", with the icon drawn at index 0.
        final SpannableString descriptionString = new SpannableString("  " + contents);

        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.playlist_edit_description, null);

        // If the drawable cannot be loaded, the two spaces remain as plain text; the editor still
        // strips them.
        if (drawable != null) {
            descriptionString.setSpan(new DrawableSpan(drawable), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return descriptionString;
    }

    /**
     * The text is rebuilt from the raw description every time, so the prefix is never added twice.
     */
    public void setDescription (String newDescription) {
        descriptionView.setText(buildDescription(itemView.getContext(), newDescription));
    }

}
