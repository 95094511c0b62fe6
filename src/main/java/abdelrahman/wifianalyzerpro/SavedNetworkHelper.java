package abdelrahman.wifianalyzerpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shared "saved network" UI.
 *
 * Renders the pill button and the naming dialog.  Holds zero state of its
 * own — all per-call context (the device being acted on, lock options,
 * callbacks to run before/after actions) is supplied by the caller.
 */
abstract class SavedNetworkHelper {

    /**
     * Evaluated at tap time, not when the pill is built.
     */
    interface Condition {
        boolean check();
    }

    /**
     * Build the pill button and add it to the given layout.
     *
     * @param layout          container element the pill will be added to
     * @param activity        host activity (also used as the dialog owner)
     * @param isSaved         true when this device is already saved
     * @param item            the device the pill edits / adds
     * @param args            optional arguments; the first one is stored with a newly saved entry
     * @param beforeAction    runs first when the pill is tapped
     * @param afterOpen       runs last when the pill is tapped for an unsaved device
     * @param onDone          refresh callback passed to showEditDialog
     * @param isLocked        when it holds, a saved device's dialog is not opened
     *                        and a toast is shown instead; null = never
     */
    static void addActionButton(LinearLayout layout, final Activity activity, boolean isSaved,
                                final ResultItem item, final String[] args, final Runnable beforeAction, final Runnable afterOpen,
                                final Runnable onDone, final Condition isLocked) {
        // If layout, activity or item is null, nothing is added.
        if (layout != null && activity != null && item != null) {
            float density = activity.getResources().getDisplayMetrics().density;
            TextView v = new TextView(activity);
            v.setText(2131886680);
            v.setTextColor(0xCCFFC400);
            v.setTextSize(12.5f);
            v.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            v.setGravity(17);
            v.setBackgroundResource(2131231242);
            v.setCompoundDrawablePadding(Math.round(5.0f * density));
            // The end icon is shown only for devices that are not saved yet.
            v.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.other_ic_pin_green_20, 0,
                isSaved ? 0 : R.drawable.other_ic_edit_20_green, 0);
            int hp = Math.round(13.0f * density);
            int vp = Math.round(6.0f * density);
            v.setPadding(hp, vp, hp, vp);
            v.setClickable(true);
            v.setFocusable(true);
            android.widget.LinearLayout.LayoutParams lp =
                new android.widget.LinearLayout.LayoutParams(-2, -2);
            lp.gravity = 1;
            lp.topMargin = Math.round(12.0f * density);
            v.setLayoutParams(lp);
            // The container is made visible so the added pill shows up.
            layout.setVisibility(0);
            layout.addView(v);
            v.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View view) {
                    // isSaved is captured when the pill is built. A later save changes nothing
                    // until the pill is rebuilt.
                    if (isSaved) {
                        // The lock check comes first, so a locked saved device runs neither
                        // beforeAction nor the dialog.
                        if (isLocked != null && isLocked.check()) {
                            android.widget.Toast.makeText(activity,
                                (int) R.string.lockedItem_toast, 0).show();
                        } else {
                            if (beforeAction != null) {
                                beforeAction.run();
                            }
                            String savedNameOrDefault = (args == null) ? null
                                : args[0];
                            showEditDialog(activity, item, savedNameOrDefault, onDone);
                        }
                    } else {
                        if (beforeAction != null) {
                            beforeAction.run();
                        }
                        // For unsaved devices this tap does not open the dialog here. It logs the
                        // hit and hands off to afterOpen.
                        AnalyticsTracker.logRenameGateHit(activity.getApplicationContext());
                        if (afterOpen != null) {
                            afterOpen.run();
                        }
                    }
                }
            });
        }
    }

    /**
     * Edit / Add Device Name dialog (layout dialog_device_fingerprint.xml).
     * This is the single dialog UI for naming a device — it works for saved
     * devices (edit) and unsaved devices (add) alike.  On OK / delete it
     * updates and stores the saved-network list and asks the caller to
     * refresh via {@code onDone}.
     *
     * @param activity        host activity (also used as the dialog owner)
     * @param item            the device the dialog edits
     * @param titleState      extra value stored with a newly added entry; may be null
     * @param onDone          refresh callback run after OK / Delete
     */
    static void showEditDialog(final Activity activity, final ResultItem item,
                               final String titleState, final Runnable onDone) {
        // No dialog is shown for a finishing activity, because showing one there can fail.
        if (activity == null || activity.isFinishing() || item == null) {
            return;
        }
        final Context ctx = activity.getApplicationContext();
        final String seedName = item.getName();
        final String seedMac = item.getMac();
        // A blank label falls back to getFallbackLabel, and that value is used for the title, hint
        // and stored labels.
        final String hw = (item.getLabel() == null || item.getLabel().trim().isEmpty())
            ? item.getFallbackLabel() : item.getLabel();

        final Dialog dialog = new Dialog(activity,
            R.style.Dialog_NoActionBar_Transparent);
        dialog.setContentView(R.layout.dialog_device_fingerprint);

        TextView tvDialogTitle = (TextView) dialog.findViewById(R.id.saveDeviceTitleTextView);
        TextView tvDialogDesc = (TextView) dialog.findViewById(R.id.saveDeviceDescTextView);
        ImageView ivClose = (ImageView) dialog.findViewById(R.id.saveDeviceCloseImage);
        ImageView ivDelete = (ImageView) dialog.findViewById(R.id.saveDeviceDeleteImage);
        final ExtendedEditText etName = (ExtendedEditText) dialog.findViewById(R.id.saveDeviceNameEditText);

        tvDialogTitle.setText((hw == null || hw.trim().isEmpty())
            ? activity.getString(R.string.dropdown_edit_item2) : hw);
        // A name of two or fewer trimmed characters is not shown. Example: "ab" shows the MAC, or
        // "" when there is no MAC.
        tvDialogDesc.setText((seedName == null || seedName.trim().length() <= 2)
            ? (seedMac == null ? "" : seedMac) : seedName);
        etName.setHint(hw);

        // The index is checked against the list bounds before the existing name is prefilled.
        int idx = MainActivity.findNetworkIndex(ctx, seedName, seedMac);
        if (idx >= 0 && MainActivity.deviceAliasList != null && idx < MainActivity.deviceAliasList.size()) {
            etName.setText(MainActivity.deviceAliasList.get(idx).getName());
            ivDelete.setVisibility(android.view.View.VISIBLE);
        }

        ivClose.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The close icon also commits the edit.
                String name = etName.getText() == null ? ""
                    : etName.getText().toString().trim();
                // The lookup is repeated at tap time, because the list may change while the dialog
                // is open.
                int existingIdx = MainActivity.findNetworkIndex(ctx, seedName, seedMac);
                if (existingIdx >= 0) {
                    // For an existing entry, a non-empty name renames it and an empty name removes
                    // it.
                    if (name.length() > 0) {
                        MainActivity.deviceAliasList.get(existingIdx).setName(name);
                    } else {
                        MainActivity.deviceAliasList.remove(existingIdx);
                    }
                } else {
                    // An empty name for a new device, or no new id, closes without storing
                    // anything.
                    if (name.length() <= 0) {
                        dialog.dismiss();
                        return;
                    }
                    // The name is kept as a fingerprint, trimmed and lowercased, only when it is
                    // longer than two characters, matching the description rule above.
                    boolean hasFingerprint = seedName != null && seedName.trim().length() > 2;
                    String uid = MainActivity.getInstallKey(ctx);
                    if (uid == null) {
                        dialog.dismiss();
                        return;
                    }
                    if (MainActivity.deviceAliasList == null) {
                        MainActivity.deviceAliasList = new ArrayList<>();
                    }
                    MainActivity.deviceAliasList.add(new SavedNetwork(uid,
                        hasFingerprint ? seedName.trim().toLowerCase() : null,
                        seedMac, hw, titleState, hw, name));
                }
                // Order matters: store the list, then log, then refresh the caller, then dismiss.
                MainActivity.saveDeviceAliases(ctx);
                if (name.length() > 0) {
                    AnalyticsTracker.logDeviceRenamed(ctx);
                }
                if (onDone != null) {
                    onDone.run();
                }
                dialog.dismiss();
            }
        });

        ivDelete.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                int existingIdx = MainActivity.findNetworkIndex(ctx, seedName, seedMac);
                // The delete is a no-op when the entry is already gone, but the dialog closes
                // either way.
                if (existingIdx >= 0) {
                    MainActivity.deviceAliasList.remove(existingIdx);
                    MainActivity.saveDeviceAliases(ctx);
                    if (onDone != null) {
                        onDone.run();
                    }
                }
                dialog.dismiss();
            }
        });

        try {
            dialog.show();
        } catch (Throwable t) {
            // When show fails, the remaining listeners are never attached.
            return;
        }

        etName.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                etName.setCursorVisible(true);
            }
        });
        etName.setOnKeyListener(new android.view.View.OnKeyListener() {
            public boolean onKey(android.view.View view, int keyCode, KeyEvent event) {
                // For the two checked key codes, the keyboard and cursor are hidden and the event
                // is consumed. Other keys are passed on.
                if (keyCode != 66 && keyCode != 4) {
                    return false;
                }
                InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService("input_method");
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                etName.setCursorVisible(false);
                return true;
            }
        });
    }
}
