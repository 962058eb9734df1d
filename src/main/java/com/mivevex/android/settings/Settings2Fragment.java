/*
 * Builds a developer-style settings screen from the settings2_fragment layout, fills each row with
 * the current stored value, and attaches a listener field to each row. Most listeners read and
 * write state through Controllers, API or FanApiConfig, then refresh their row with setText or
 * setOrHide. onCreateView assigns root, app and views, and the helper methods and listeners rely
 * on them, so onCreateView must run before any of them. The impersonation radio group is kept
 * consistent through currentImpersonationOptionId and ignoreCheckedChangedEvents, so that checking
 * a button from code does not start a new confirmation prompt.
 */
package com.mivevex.android.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import com.google.android.material.textfield.TextInputEditText;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.BuildConfig;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.android.view.BCFragment;
import com.mivevex.tellato.FanApiConfig;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.network.API;
import com.mivevex.shared.util.BCLog;

/**
 * Each setting is a listener held in a field and bound to a view id in onCreateView; the listeners
 * share the fragment's root view and the impersonation state fields.
 */
public class Settings2Fragment extends BCFragment {

	private static final BCLog log = BCLog.uiLog;

	/**
	 * Resets the band first-follow flag through the band-follow controller and confirms with a
	 * long toast.
	 */
	protected View.OnClickListener resetFirstTimeBandFollow = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Controllers.bandFollow().resetBandFirstFollow();
			Toast.makeText(view.getContext(), "First time band follow flag re-set to true.", Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Switches the global frame log level between VERBOSE and WARN. Any level other than VERBOSE
	 * counts as off, so the next click sets VERBOSE. The label strings match the mapping
	 * onCreateView uses for the initial text.
	 */
	protected View.OnClickListener toggleLogging = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only release builds change the level; on any other build type the click returns
			// without doing anything.
			if (!"release".equals(BuildConfig.BUILD_TYPE)) return;
			if (BCLog.getGlobalFrameLevel() == BCLog.Level.VERBOSE) {
				BCLog.setGlobalFrameLevel(BCLog.Level.WARN);
				Controllers.views().setText(getView(), R.id.settings_value_logging, app.getString(R.string.settings_label_logging_note_off));
			} else {
				BCLog.setGlobalFrameLevel(BCLog.Level.VERBOSE);
				Controllers.views().setText(getView(), R.id.settings_value_logging, app.getString(R.string.settings_label_logging_note_auto));
			}
		}
    };

	/**
	 * Opens a three-item server chooser. The item order Prod, Staging, Dev must match both the
	 * preselect switch below and the case numbers in the selection handler.
	 */
	protected View.OnClickListener editServer = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // A server type not listed in the switch keeps index 0, so Prod is preselected.
            int curRadioIndex = 0;
            switch (API.getServerType()) {
                case PROD: curRadioIndex = 0; break;
                case STAGING:  curRadioIndex = 1; break;
                case DEV:  curRadioIndex = 2; break;
            }
            new AlertDialog.Builder(v.getContext())
                    .setTitle(R.string.settings_prompt_server)
                    .setSingleChoiceItems(new String[] { "Prod", "Staging", "Dev" }, curRadioIndex, new AlertDialog.OnClickListener() {
				@SuppressLint("InflateParams")
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the index of the chosen item: 1 is staging, 2 is dev, and every
					// other index, including 0, takes the prod path.
					switch (which) {
						case 1: {
							// STAGING
							String currentWebappCookie = API.getStagingWebappCookie();
							// -1 tells setSingleChoiceItems to preselect nothing; a null cookie
							// skips the loop and keeps -1.
							int currentSelectedWebappOption = -1;
							for (int i = 0; i < API.STAGING_WEBAPP_COOKIE_PRESETS.length && currentWebappCookie != null; i++) {
								if (currentWebappCookie.equals(API.STAGING_WEBAPP_COOKIE_PRESETS[i])) {
									currentSelectedWebappOption = i;
									break;
								}
							}
							// Staging needs two dialogs. This auth dialog is only built here, and
							// the cookie chooser further down shows it once a cookie is picked.
							AlertDialog.Builder authDialogBldr = new AlertDialog.Builder(v.getContext()).setTitle(R.string.staging_server_auth_title);
							@SuppressLint("InflateParams") final View dialogView = LayoutInflater.from(authDialogBldr.getContext())
									.inflate(R.layout.http_auth_dialog_view, null, false);

							authDialogBldr.setView(dialogView);
							final AlertDialog authDialog = authDialogBldr.create();

							authDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_string_ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int which) {
											// The fields are read when OK is pressed, so the
											// values are whatever the user typed in the inflated
											// dialog view.
											TextInputEditText etUserName = (TextInputEditText) dialogView.findViewById(R.id.username);
											TextInputEditText etPwd = (TextInputEditText) dialogView.findViewById(R.id.password);
											String httpUName = etUserName != null ? etUserName.getText().toString() : null;
											String httpPwd = etPwd != null ? etPwd.getText().toString() : null;
											// Both fields must be non-empty. For example, a blank
											// password dismisses the dialog and leaves the server
											// unchanged.
											if (!TextUtils.isEmpty(httpUName) &&
													!TextUtils.isEmpty(httpPwd)) {
												// Reads the cookie that the chooser stored as the
												// tag of root_container in this same inflated view;
												// the tag is null when the default webapp was
												// chosen.
												String selectedWebappCookie = (String) authDialog.findViewById(R.id.root_container).getTag();
												API.useStagingServer(httpUName, httpPwd, selectedWebappCookie);
												updateServerDetails();
											}
											dialogInterface.dismiss();
										}
									});

							// Webapp cookie option
							new AlertDialog.Builder(v.getContext()).setTitle(R.string.settings_prompt_webapp)
									.setSingleChoiceItems(API.STAGING_WEBAPP_COOKIE_PRESETS, currentSelectedWebappOption,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialogInterface, int which) {
													// The selection is kept in the root_container tag.
													dialogView.findViewById(R.id.root_container).setTag(API.STAGING_WEBAPP_COOKIE_PRESETS[which]);
													// The tag is stored before the auth dialog is shown,
													// so the OK handler sees the choice.
													authDialog.show();
													dialogInterface.dismiss();
												}
											}).setNegativeButton(R.string.default_webapp, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialogInterface, int which) {
													// A null tag makes useStagingServer receive a null
													// cookie, which stands for the default webapp
													// choice.
													dialogView.findViewById(R.id.root_container).setTag(null);
													authDialog.show();
													dialogInterface.dismiss();
												}
											}).show();
							break;
						}

						// Dev opens a text editor prefilled with the current subdomain. The edited
						// value goes to useDevServer as typed, and cancelling leaves the server as
						// it was.
						case 2:
							// DEV
							Controllers.views().popupEditor(v.getContext(),
									R.string.dev_server_subdomain_title,
									API.getDevSubdomain(),
									new ViewUtils.EditHandler() {
										@Override
										public void onValueEdited(String value) {
											API.useDevServer(value);
											updateServerDetails();
										}

										@Override
										public void onCancel() { }
									});
							break;

						default:
							// PROD
                            String currentWebappCookie = API.getProdWebappCookie();
                            int currentSelectedWebappOption = -1;
                            for (int i = 0; i < API.PROD_WEBAPP_COOKIE_PRESETS.length && currentWebappCookie != null; i++) {
                                if (currentWebappCookie.equals(API.PROD_WEBAPP_COOKIE_PRESETS[i])) {
                                    currentSelectedWebappOption = i;
                                    break;
                                }
                            }
							new AlertDialog.Builder(v.getContext())
									.setTitle(R.string.settings_prompt_webapp)
									.setSingleChoiceItems(API.PROD_WEBAPP_COOKIE_PRESETS, currentSelectedWebappOption, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int which) {
											// For prod, picking a preset switches the server at
											// once without an auth step, then refreshes the server
											// rows.
											API.useProductionServer(API.PROD_WEBAPP_COOKIE_PRESETS[which]);
											dialogInterface.dismiss();
											updateServerDetails();
										}
									}).setNegativeButton(R.string.default_webapp, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // The default-webapp button switches to production with a null
                                    // cookie.
                                    API.useProductionServer(null);
                                    dialogInterface.dismiss();
                                    updateServerDetails();
                                }
                            }).show();
							break;
					}
					// Closes the server chooser after the follow-up dialog has been opened. The
					// follow-up dialogs are built on the row view's context, not on this dialog.
					dialog.dismiss();
				}
			}).show();
		}
    };

    /**
     * Opens an editor prefilled with the current HTTP delay as text; for example, a delay of 0
     * shows "0".
     */
    protected View.OnClickListener editHttpDelay = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			Controllers.views().popupEditor (getActivity(),
					R.string.settings_prompt_httpdelay,
					"" + Controllers.settings().getHTTPDelay(),
					new ViewUtils.EditHandler() {
						@Override
						public void onValueEdited(String value) {
							// Long.parseLong throws on text such as "abc", on an empty string or
							// on an out-of-range number. The exception is swallowed, so neither
							// the setting nor the label changes.
							try {
								Controllers.settings().setHTTPDelay(Long.parseLong(value));
								// The label shows the text as typed, not the parsed number. For
								// example, "007" stores 7 but shows "007", and "0" is shown even
								// though onCreateView hides the row for a delay of 0.
								setOrHide(R.id.settings_value_httpdelay, value);
							} catch (Exception ignored) {}
						}

						@Override
						public void onCancel() {

						}
					});
        }
    };

	/**
	 * Set to true only for the duration of setSelectedImpersonationOption's check call, so the
	 * radio listener skips changes made from code.
	 */
	private boolean ignoreCheckedChangedEvents = false;

	/**
	 * Sends each user-driven radio change to a handler. Every id other than none and custom is
	 * treated as a preset user. currentImpersonationOptionId is passed along so that a cancel can
	 * restore the previous button.
	 */
	protected RadioGroup.OnCheckedChangeListener editImpersonatedUser = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, final int checkedId) {
			if (ignoreCheckedChangedEvents) return;
			switch (checkedId) {
				case R.id.settings_value_impersonation_radio_none:
					handleWantsNoImpersonation(group.getId(), currentImpersonationOptionId);
					break;
				case R.id.settings_value_impersonation_radio_custom:
					handleWantsCustomImpersonation(group.getId(), currentImpersonationOptionId);
					break;
				default:
					handleWantsPrecannedImpersonation(group.getId(), currentImpersonationOptionId);
			}
		}
	};

	/**
	 * The row click edits the impersonated fan directly and logs out after confirmation. It has no
	 * blank-input check and does not update the radio group.
	 */
	protected View.OnClickListener editImpersonatedUserCustomOnly = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Controllers.views().popupEditor(getActivity(), R.string.settings_prompt_impersonation, FanApiConfig.get().getImpersonateFan(), new ViewUtils.EditHandler() {
				@Override
				public void onValueEdited(final String value) {
					Controllers.views().popupConfirm(getActivity(), R.string.settings_prompt_confirm_impersonation, new ViewUtils.ConfirmationHandler() {
						@Override
						public void onPromptConfirmed() {
							FanApiConfig.get().setImpersonateFan(value).save();
							Controllers.login().logout();
						}

						@Override
						public void onPromptCanceled() { }
					});
				}

				@Override
				public void onCancel() { }
			});
		}
	};

	/**
	 * After confirmation the depth is reset and the label is set to "0" directly rather than read
	 * back from settings.
	 */
	protected View.OnClickListener resetMaxNavDepth = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Controllers.views().popupConfirm(getActivity(), R.string.settings_prompt_reset_max_nav_depth, new ViewUtils.ConfirmationHandler() {
				@Override
				public void onPromptConfirmed() {
					Controllers.settings().resetMaxNavDepth();
					setOrHide(R.id.settings_value_max_depth, "0");
				}

				@Override
				public void onPromptCanceled() { }
			});
		}
	};

	/**
	 * Toggles the stored flag rather than reading the checkbox state. The listener is bound to
	 * both the row and the checkbox, so a tap on the checkbox, which toggles itself, is then set
	 * to match the stored value.
	 */
	protected View.OnClickListener toggleCacheIndicators = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean newVal = ! Controllers.settings().getTrackCacheIndicators();
			Controllers.settings().setTrackCacheIndicators(newVal);
			// A missing view is null and fails instanceof, so the toggle still saves the value
			// even without a checkbox.
			View cb = root.findViewById(R.id.settings_value_cache_indicators);
			if (cb instanceof CheckBox) ((CheckBox)cb).setChecked(newVal);
		}
	};

    protected View.OnClickListener clearArt = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
	        Controllers.views().popupConfirm(getActivity(), R.string.settings_prompt_clear_art, new ViewUtils.ConfirmationHandler() {
		        @Override
		        public void onPromptConfirmed() {
			        // clearAll takes the toast as a completion callback, so the message appears
			        // only after the clear.
			        Controllers.imager().clearAll(new Runnable() {
				        @Override
				        public void run() {
					        Toast.makeText(Settings2Fragment.this.getContext(), "Image cache cleared.", Toast.LENGTH_LONG).show();
				        }
			        });
		        }

		        @Override
		        public void onPromptCanceled() {

		        }
	        });
        }
    };

	protected View.OnClickListener showSystemInfo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The report is built once and used for both the dialog text and the shared message.
			final String report = Utils.systemInfoString(app);

			Dialog d = new Dialog(getActivity());
			d.setContentView(R.layout.dialog_scrolling_text);
			d.setTitle("Status");
			TextView text = (TextView)d.findViewById(R.id.text_blob);
			text.setText(report);
			Button b = (Button)d.findViewById(R.id.action_button);
			b.setText(app.getResources().getString(R.string.util_label_email));
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String userName = Controllers.bio().getDisplayName();
					// A null or empty display name is replaced so the share subject always names
					// someone.
					if (userName == null || userName.isEmpty()) {
						userName = "(not logged in)";
					}

					// The report becomes the shared body and the subject carries the user name.
					Intent intent = Controllers.views().shareIntent(report, "Status report from " + userName);
					Settings2Fragment.this.getActivity().startActivity(intent);
				}
			});
			d.show();
		}
	};

	/**
	 * Enables the controller returned by Controllers.monkey(); nothing on screen changes.
	 */
	protected View.OnClickListener enableMonkeyMode = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Controllers.monkey().enable();
		}
	};

	protected View.OnClickListener rebannerMe = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passing null clears the dismissed banners. The label then shows the fixed reset
			// string instead of a re-joined list.
			Controllers.settings().setDismissedBanners(null);
			Controllers.views().setText(getView(), R.id.settings_value_reset_banners, app.getString(R.string.settings_value_reset_banners));
		}
	};

	protected View.OnClickListener resync = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Controllers.views().popupConfirm(getActivity(), R.string.settings_prompt_resync_collection, new ViewUtils.ConfirmationHandler() {
				@Override
				public void onPromptConfirmed() {
					// Clears the local collection first, then starts an initial collection sync
					// and a wishlist sync with true, and finally finishes the hosting activity.
					Controllers.collection().clear();
					Controllers.collectionSync().performInitialCollectionSync();
                    Controllers.wishlistSync().performSync(true);
					getActivity().finish();
				}

				@Override
				public void onPromptCanceled() { }
			});
		}
	};

	protected View.OnClickListener resetTrackStats = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Deletes the Talrevia stats through the stats controller and confirms with a toast.
			Controllers.stats().clearTalreviaStats();
			Toast.makeText(getActivity(), "Talrevia stats deleted.", Toast.LENGTH_LONG).show();
		}
	};

    /**
     * Assigned in onCreateView; every helper below looks up views through it.
     */
    View root;
    PlayerApplication app;
    ViewUtils views;
    /**
     * Id of the radio button that matches the saved impersonation. setImpersonationRadio sets it,
     * and the handlers restore it when the user cancels.
     */
    private int currentImpersonationOptionId;

	/**
	 * Replaces the R.id.fragment container with SignupLoginSettingsFragment under the tag "signup"
	 * and adds it to the back stack, so Back returns to this screen.
	 */
	private View.OnClickListener launchSignupSettings = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			getFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment, Fragment.instantiate(getContext(), SignupLoginSettingsFragment.class.getName()), "signup")
				.addToBackStack("signup")
				.commit();
		}
	};

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // getActivity is assumed non-null here; its application is cast to PlayerApplication for
	    // string lookups.
	    Activity a = super.getActivity();

        root = inflater.inflate(R.layout.settings2_fragment, container, false);
        this.app = (PlayerApplication)a.getApplication();
        views = Controllers.views();

		root.findViewById(R.id.settings_item_logging);
		// The initial logging label uses the same mapping as toggleLogging: VERBOSE shows the auto
		// note, and any other level shows the off note.
		if (BCLog.getGlobalFrameLevel() == BCLog.Level.VERBOSE) {
			Controllers.views().setText(root, R.id.settings_value_logging, app.getString(R.string.settings_label_logging_note_auto));
		} else {
			Controllers.views().setText(root, R.id.settings_value_logging, app.getString(R.string.settings_label_logging_note_off));
		}
		views.setClickListener(root, R.id.settings_item_logging, toggleLogging);

        // Must come after root and views are assigned, because setOrHide uses both.
        updateServerDetails();
        views.setClickListener(root, R.id.settings_item_server, editServer);

        // A delay of 0 or less passes null, which hides the value.
        setOrHide (R.id.settings_value_httpdelay, Controllers.settings().getHTTPDelay() > 0 ? ("" + Controllers.settings().getHTTPDelay()) : null);
        views.setClickListener(root, R.id.settings_item_httpdelay, editHttpDelay);

		setOrHide(R.id.settings_value_max_depth, "" + Controllers.settings().getMaxNavDepth());
		views.setClickListener(root, R.id.settings_item_reset_max_depth, resetMaxNavDepth);

		// setImpersonationRadio checks the matching button with events suppressed before the
		// listener is attached below. It returns true only for the custom option, so the text
		// shows only a custom user name, and "" hides the row.
		setOrHide(R.id.settings_value_impersonation,
				setImpersonationRadio(R.id.settings_value_impersonation_radio, FanApiConfig.get().getImpersonateFan()) ? FanApiConfig.get().getImpersonateFan() : "");

		((RadioGroup)root.findViewById(R.id.settings_value_impersonation_radio)).setOnCheckedChangeListener(editImpersonatedUser);
		views.setClickListener(root, R.id.settings_item_impersonation, editImpersonatedUserCustomOnly);

		// Impersonation is hidden on release builds
		if("release".equals(BuildConfig.BUILD_TYPE)) {
			views.setVisibility(root, R.id.settings_item_impersonation, View.GONE);
			views.setVisibility(root, R.id.settings_item_impersonation_rule, View.GONE);
		}

		// Shows the stored cache-indicator flag; the instanceof check skips the step if the view
		// is missing or not a CheckBox.
		View cb = root.findViewById(R.id.settings_value_cache_indicators);
		if (cb instanceof CheckBox) ((CheckBox)cb).setChecked(Controllers.settings().getTrackCacheIndicators());
		views.setClickListener(root, R.id.settings_item_cache_indicators, toggleCacheIndicators);
	    views.setClickListener(root, R.id.settings_value_cache_indicators, toggleCacheIndicators);

	    views.setClickListener(root, R.id.settings_item_clear_art_cache, clearArt);

        views.setClickListener(root, R.id.settings_item_resync_collection, resync);

		views.setClickListener(root, R.id.settings_item_reset_track_stats, resetTrackStats);

	    views.setClickListener(root, R.id.settings_item_reset_banners, rebannerMe);

	    Utils.DeviceInfo info = new Utils.DeviceInfo(app);
		// Shown as short version, a dash, then long version; the same row opens the system info
		// dialog.
		views.setText(root, R.id.settings_value_version_info, info.appShortVersion + "-" + info.appLongVersion);
		views.setClickListener(root, R.id.settings_item_version_info, showSystemInfo);

	    views.setClickListener(root, R.id.settings_item_enable_monkey_mode, enableMonkeyMode);

	    views.setClickListener(root, R.id.settings_label_reset_first_time_band_follow, resetFirstTimeBandFollow);

	    // The dismissed banner names are joined with ", "; an empty result is replaced by the
	    // "none" string.
	    String banners = Utils.join (Controllers.settings().getDismissedBanners(), ", ");
	    if(banners.isEmpty()) {
		    banners = getString(R.string.settings_value_reset_banners_none);
	    }

	    Controllers.views().setText(root, R.id.settings_value_reset_banners, banners);

	    views.setClickListener(root, R.id.settings_item_signup, launchSignupSettings);

        return root;
    }

    /**
     * Shows the server host and the webapp cookie of the active server type. Only prod and staging
     * have a cookie; for dev or any other type the cookie is null, which hides its row.
     */
    protected void updateServerDetails() {
	    String rootURLCookie;
	    switch(API.getServerType()) {
		    case PROD:
			    rootURLCookie = API.getProdWebappCookie();
			    break;
		    case STAGING:
			    rootURLCookie = API.getStagingWebappCookie();
			    break;
		    default:
			    rootURLCookie = null;
		}

        setOrHide (R.id.settings_value_server, Controllers.settings().getServerHost());
        setOrHide (R.id.settings_value_webapp, rootURLCookie);
    }

    /**
     * Null or empty hides the view; otherwise the text is set and the view made visible. For
     * example, a server host of "" hides the server row.
     */
    protected void setOrHide (int viewID, String value) {
        if (value == null || value.isEmpty())
            views.setVisibility(root, viewID, View.GONE);
        else {
            views.setText(root, viewID, value);
            views.setVisibility(root, viewID, View.VISIBLE);
        }
    }

	/**
	 * Maps a user name to a radio button. A null, empty or whitespace-only name selects none; a
	 * view anywhere under root whose tag equals the name selects that view; any other name selects
	 * custom. Returns true only when custom was selected.
	 */
	protected boolean setImpersonationRadio(int radioGroupId, String impersonatedUserName) {

		if (impersonatedUserName == null || impersonatedUserName.trim().isEmpty()) { // no impersonation
			currentImpersonationOptionId = R.id.settings_value_impersonation_radio_none;
		} else { // check for option based on username otherwise custom
			View radio = root.findViewWithTag(impersonatedUserName);
			if (radio != null) {
				currentImpersonationOptionId = radio.getId();
			} else {
				currentImpersonationOptionId = R.id.settings_value_impersonation_radio_custom;
			}
		}
		// The check is made with events suppressed, so restoring the UI does not start another
		// prompt.
		setSelectedImpersonationOption(radioGroupId, currentImpersonationOptionId, true);
		return (currentImpersonationOptionId == R.id.settings_value_impersonation_radio_custom);
    }

	/**
	 * The listener is called during check(), so the flag must be set before the call and cleared
	 * after it. The flag ends up false even when ignoreEvents is false.
	 */
	protected void setSelectedImpersonationOption(int radioGroupId, int selectedId, boolean ignoreEvents) {
		RadioGroup g = (RadioGroup) root.findViewById(radioGroupId);
		if(ignoreEvents) ignoreCheckedChangedEvents = true;
		g.check(selectedId);
		ignoreCheckedChangedEvents = false;
	}

	/**
	 * Custom selection opens an editor prefilled with the saved fan. Blank input, a cancelled
	 * editor or a declined confirmation restores the previous button without saving.
	 */
	public void handleWantsCustomImpersonation(final int radioGroupId, final int lastSelectedId) {
		Controllers.views().popupEditor(getActivity(), R.string.settings_prompt_impersonation, FanApiConfig.get().getImpersonateFan(), new ViewUtils.EditHandler() {
			@Override
			public void onValueEdited(final String value) {
				if(value == null || value.trim().isEmpty()) {
					setSelectedImpersonationOption(radioGroupId, lastSelectedId, true);
				} else {
					Controllers.views().popupConfirm(getActivity(), R.string.settings_prompt_confirm_impersonation, new ViewUtils.ConfirmationHandler() {
						@Override
						public void onPromptConfirmed() {
							FanApiConfig.get().setImpersonateFan(value).save();
							// Re-syncs the radio group with the saved value. If the typed name
							// equals a preset's tag, that preset is checked instead of custom.
							setImpersonationRadio(R.id.settings_value_impersonation_radio, value);
							Controllers.login().logout();
						}

						@Override
						public void onPromptCanceled() {
							setSelectedImpersonationOption(radioGroupId, lastSelectedId, true);
						}
					});
				}
			}

			@Override
			public void onCancel() {
				setSelectedImpersonationOption(radioGroupId, lastSelectedId, true);
			}
		});
	}

	/**
	 * The newly checked button's tag is read as the user name, so every preset button needs a
	 * String tag.
	 */
	public void handleWantsPrecannedImpersonation(final int radioGroupId, final int lastSelectedId) {
		RadioGroup g = (RadioGroup) root.findViewById(radioGroupId);
		int id = g.getCheckedRadioButtonId();
		View checkedRadio = g.findViewById(id);
		final String impersonateUsername = (String) checkedRadio.getTag();
		String currentImpersonate = FanApiConfig.get().getImpersonateFan();
		// No prompt when the preset is already the saved fan; a null saved fan always leads to the
		// prompt.
		if(currentImpersonate != null && currentImpersonate.equals(impersonateUsername)) return;

		Controllers.views().popupConfirm(getActivity(), R.string.settings_prompt_confirm_impersonation, new ViewUtils.ConfirmationHandler() {
			@Override
			public void onPromptConfirmed() {
				FanApiConfig.get().setImpersonateFan(impersonateUsername).save();
				setImpersonationRadio(R.id.settings_value_impersonation_radio, impersonateUsername);
				Controllers.login().logout();
			}

			@Override
			public void onPromptCanceled() {
				setSelectedImpersonationOption(radioGroupId, lastSelectedId, true);
			}
		});
	}

	/**
	 * Removing impersonation when none is saved, whether null or empty, does nothing.
	 */
	public void handleWantsNoImpersonation(final int radioGroupId, final int lastSelectedId) {
		String currentImpersonate = FanApiConfig.get().getImpersonateFan();
		if(TextUtils.isEmpty(currentImpersonate)) return;

		Controllers.views().popupConfirm(getActivity(), R.string.settings_prompt_confirm_impersonation, new ViewUtils.ConfirmationHandler() {
			@Override
			public void onPromptConfirmed() {
				FanApiConfig.get().setImpersonateFan(null).save();
				// An empty string maps to the none button in setImpersonationRadio.
				setImpersonationRadio(R.id.settings_value_impersonation_radio, "");
				Controllers.login().logout();
			}

			@Override
			public void onPromptCanceled() {
				setSelectedImpersonationOption(radioGroupId, lastSelectedId, true);
			}
		});
	}
}
