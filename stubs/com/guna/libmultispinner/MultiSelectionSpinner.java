// Stand-in for the MultiSpinner library (com.guna.libmultispinner): a Spinner showing the chosen
// items joined by ", ". A tap opens a multi-choice dialog whose OK reports the chosen indices and
// strings; after enableSingleSelection() it opens a single-choice list that reports the tapped index.
package com.guna.libmultispinner;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiSelectionSpinner extends Spinner {
    public interface OnMultipleItemsSelectedListener {
        void selectedIndices(List<Integer> indices);

        void selectedStrings(List<String> strings);
    }

    public interface OnSingleItemSelectedListener {
        void selectedIndex(int index);
    }

    private final ArrayAdapter<String> summary;
    private String[] items = new String[0];
    private boolean[] selection = new boolean[0];
    private boolean singleSelection;
    private OnMultipleItemsSelectedListener multipleListener;
    private OnSingleItemSelectedListener singleListener;

    public MultiSelectionSpinner(Context context) {
        this(context, null);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        summary = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(summary);
    }

    public void setListener(OnMultipleItemsSelectedListener listener) {
        multipleListener = listener;
    }

    public void setListener(OnSingleItemSelectedListener listener) {
        singleListener = listener;
    }

    public void enableSingleSelection() {
        singleSelection = true;
    }

    /** New items; the first one starts selected. */
    public void setItems(List<String> items) {
        this.items = items.toArray(new String[0]);
        selection = new boolean[this.items.length];
        if (selection.length > 0) selection[0] = true;
        refresh();
    }

    @Override
    public void setSelection(int index) {
        if (index < 0 || index >= selection.length) throw new IllegalArgumentException("Index " + index + " is out of bounds.");
        Arrays.fill(selection, false);
        selection[index] = true;
        refresh();
    }

    public void setSelection(List<String> chosen) {
        for (int i = 0; i < items.length; i++) selection[i] = chosen.contains(items[i]);
        refresh();
    }

    public List<Integer> getSelectedIndices() {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < items.length; i++) if (selection[i]) out.add(i);
        return out;
    }

    public List<String> getSelectedStrings() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length; i++) if (selection[i]) out.add(items[i]);
        return out;
    }

    private void refresh() {
        summary.clear();
        summary.add(TextUtils.join(", ", getSelectedStrings()));
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (singleSelection) {
            List<Integer> chosen = getSelectedIndices();
            builder.setSingleChoiceItems(items, chosen.isEmpty() ? -1 : chosen.get(0), (dialog, which) -> {
                dialog.dismiss();
                if (singleListener != null) singleListener.selectedIndex(which);
            });
        } else {
            boolean[] before = selection.clone();
            builder.setMultiChoiceItems(items, selection, (dialog, which, checked) -> {
                selection[which] = checked;
                refresh();
            });
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                if (multipleListener == null) return;
                multipleListener.selectedIndices(getSelectedIndices());
                multipleListener.selectedStrings(getSelectedStrings());
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                selection = before;
                refresh();
            });
        }
        builder.show();
        return true;
    }
}
