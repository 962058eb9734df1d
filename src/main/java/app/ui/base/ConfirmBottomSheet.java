/*
 * Shows a bottom sheet with a title, a message, a confirm button and an underlined cancel button,
 * taking its content from constructor arguments rather than fragment arguments. The caller's click
 * listeners are wrapped so that the sheet dismisses itself after each callback runs.
 */
package app.ui.base;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mivevex.android.R;

import app.ui.common.BaseBottomSheetFragment;

public class ConfirmBottomSheet extends BaseBottomSheetFragment {

    public final String title;
    public final String message;
    public final String confirmLabel;
    public final String cancelLabel;
    public final View.OnClickListener confirmClickListener;
    public final View.OnClickListener cancelClickListener;

    public ConfirmBottomSheet(@NonNull Context context,
                              @NonNull String title,
                              @NonNull String message,
                              @NonNull String confirmLabel,
                              @NonNull View.OnClickListener confirmClickListener,
                              @Nullable String cancelLabel,
                              @Nullable View.OnClickListener cancelClickListener) {
        super();
        this.title = title;
        this.message = message;
        this.confirmLabel = confirmLabel;
        // A null cancelLabel falls back to a string resource read from the context passed in.
        this.cancelLabel = cancelLabel != null ?
                cancelLabel : context.getString(R.string.cancel_capital);

        // The caller's callback runs first and dismiss runs after it.
        this.confirmClickListener = view -> {
            confirmClickListener.onClick(view);
            dismiss();
        };

        // The cancel callback is optional; without one, cancel only dismisses the sheet.
        this.cancelClickListener = view -> {
            if (cancelClickListener != null) {
                cancelClickListener.onClick(view);
            }
            dismiss();
        };
    }

    @Override
    public int getTheme() {
        return R.style.RoundedBottomSheetDialogTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.confirm_dialog_bottom_sheet, container, false);

        ((TextView)view.findViewById(R.id.title)).setText(title);
        ((TextView)view.findViewById(R.id.message)).setText(message);

        Button confirmButton = view.findViewById(R.id.confirm_button);
        confirmButton.setText(confirmLabel);
        confirmButton.setOnClickListener(confirmClickListener);

        Button cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setText(cancelLabel);
        // ORs the underline flag into the existing paint flags, so flags already set on the button
        // are kept.
        cancelButton.setPaintFlags(cancelButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancelButton.setOnClickListener(cancelClickListener);

        return view;
    }
}
