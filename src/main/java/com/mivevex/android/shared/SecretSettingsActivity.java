/*
 * Lists debug settings as one inflated row per setting, showing its name and value text, and opens
 * an edit dialog when a row is tapped. Which settings appear depends on whether one app class can
 * be loaded at runtime. Rows are kept in viewsByItem so that refreshItem can update a value once
 * its dialog closes. While the activity lives, an observer subscribed to DebugSettings changes
 * shows any HelloResponse or Throwable it receives as a dialog title; onDestroy unsubscribes it.
 */
package com.mivevex.android.shared;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.shared.network.data.HelloResponse;

import activity.BaseActivity;

import androidx.appcompat.app.AlertDialog;

import app.input.DebugSettings;
import app.resources2.LayoutIds;
import app.resources2.ViewIdRes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Exposes various secret application settings.
 */
public class SecretSettingsActivity extends BaseActivity {
    /** Map the settings items to their bound views. **/
    public Map<DebugSettings.Setting, View> viewsByItem;
    /** Observer shows a dialog with a hello response or an error message. **/
    public Observer updateObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_secret_settings);

        List<DebugSettings.Setting> items;
        try {
            // Loading the class only probes for it: when found, the full settings are shown; when
            // it is not found, only the core settings are.
            Class.forName("com.mivevex.artistapp.ArtistApp");
            items = DebugSettings.getSettings();
        } catch (ClassNotFoundException ignored) {
            items = DebugSettings.getCoreSettings();
        }

        final LinearLayout container = (LinearLayout) findViewById(ViewIdRes.settings_list);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Keyed by setting, so a setting listed twice keeps only its last row here, and the
        // earlier row is no longer refreshed after edits.
        viewsByItem = new HashMap<>(items.size());
        for (final DebugSettings.Setting setting : items) {
            // Inflated with attachToRoot false and then added explicitly, so the row gets the
            // container's layout params.
            final View item = layoutInflater.inflate(LayoutIds.item_secret_setting, container, false);
            container.addView(item);

            final TextView name = (TextView) item.findViewById(ViewIdRes.setting_name);
            name.setText(setting.getName());
            // Stored before refreshItem, which looks the row up in this map to fill in the value
            // text.
            viewsByItem.put(setting, item);
            refreshItem(setting);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemDialog(setting);
                }
            });
        }

        // Payloads of any other type are ignored and no dialog appears; the OK button only
        // dismisses.
        updateObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SecretSettingsActivity.this).setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                if (arg instanceof HelloResponse) {
                    builder.setTitle(((HelloResponse) arg).getHello())
                            .create().show();
                } else if (arg instanceof Throwable) {
                    // A Throwable without a message gives a dialog with no title.
                    builder.setTitle(((Throwable) arg).getMessage())
                            .create().show();
                }

            }
        };
        // Paired with deleteObserver in onDestroy, so that notifications stop reaching this
        // activity once it is destroyed.
        DebugSettings.getChanges().subscribe(updateObserver);
    }

    @Override
    protected void onDestroy() {
        DebugSettings.getChanges().deleteObserver(updateObserver);
        super.onDestroy();
    }

    /**
     * Refresh the item view showing the value of a setting.
     *
     * @param item The item to refresh
     */
    public final void refreshItem(DebugSettings.Setting item) {
        // Precondition: the setting has a row in viewsByItem; otherwise view is null and the
        // lookup throws.
        View view = viewsByItem.get(item);
        TextView value = (TextView) view.findViewById(ViewIdRes.setting_value);
        value.setText(item.getValueText());
    }

    /**
     * Show a dialog for a setting.
     *
     * @param item The setting item
     */
    public final void showItemDialog(final DebugSettings.Setting item) {
        // Refreshing on dismiss covers every way the dialog closes, so a value set by any button
        // appears in its row without extra code.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(item.getName())
                .setMessage(item.getDescription())
                .setCancelable(true)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        refreshItem(item);
                    }
                });

        // The buttons depend on the concrete setting type; a type matching no branch still gets a
        // dialog showing only the title and description.
        if (item instanceof DebugSettings.BooleanSetting) {
            final DebugSettings.BooleanSetting bi = (DebugSettings.BooleanSetting) item;
            builder.setPositiveButton("set true", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    bi.setValue(true);
                }
            })
                    .setNegativeButton("set false", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            bi.setValue(false);
                        }
                    });
        } else if (item instanceof DebugSettings.TextSetting) {
            final DebugSettings.TextSetting ti = (DebugSettings.TextSetting) item;
            final EditText text = new EditText(this);
            text.setText(ti.getValueText());
            builder.setView(text)
                    .setPositiveButton("set", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ti.setValue(text.getText().toString());
                        }
                    });
        } else if (item instanceof DebugSettings.NumberSetting) {
            final DebugSettings.NumberSetting ni = (DebugSettings.NumberSetting) item;
            final EditText text = new EditText(this);
            text.setText(ni.getValueText());
            text.setInputType(InputType.TYPE_CLASS_NUMBER);
            builder.setView(text)
                    .setPositiveButton("set", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Text that parses is stored as a double, so "12" becomes 12.0; an
                                // empty field throws, logs a warning and stores 0.
                                double value = Double.parseDouble(text.getText().toString());
                                ni.setValue(value);
                            } catch (NumberFormatException e) {
                                LOG.warnException(e);
                                ni.setValue(0d);
                            }
                        }
                    });
        } else if (item instanceof DebugSettings.ActionSetting) {
            ((DebugSettings.ActionSetting) item).perform();
            // Actions run directly on tap with no dialog, so the dismiss-driven row refresh does
            // not happen for them.
            return;
        }

        builder.create().show();
    }
}
