/*
 * Holds the "add description" row. Each tap opens a DescriptionEditorSheet through the given
 * FragmentManager, with the given listener as its save listener. setDescription is never called on
 * the sheet, so it keeps its default text, opens with an empty editor and uses the larger
 * empty-text size.
 */
package app.playlist.edit;

import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;

import app.playlist2.PlaylistActionListener;

public class AddDescriptionHolder extends RecyclerView.ViewHolder {
    public final Button addDescriptionButton;

    public AddDescriptionHolder(View itemView, final PlaylistActionListener listener, final FragmentManager fragmentManager) {
        super(itemView);
        addDescriptionButton = itemView.findViewById(R.id.add_description_button);

        addDescriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A new sheet is built on every tap, and the listener must be set before show.
                DescriptionEditorSheet dialog = new DescriptionEditorSheet();
                dialog.setSaveListener(listener);
                dialog.show(fragmentManager, null);
            }
        });
    }
}
