/*
 * A spinner whose click opens a multi-choice dialog instead of a dropdown. items and selection are
 * parallel arrays: selection[i] says whether items[i] is chosen. Every change, whether from
 * setItems, setSelection or a tick in the dialog, goes through update. update rewrites the
 * spinner's only adapter entry with the joined text and then tells the listener. setItems must
 * come before a click or a tick, because the dialog and the index loops read both arrays.
 */
package com.projeto.paulo.mysmarthealthcare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner whose click opens a multi-choice dialog. It shows the chosen items joined by ", ".
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    /**
     * Hears each change of the chosen items.
     */
    public interface OnMultipleItemsSelectedListener {
        /**
         * Called with the positions of the chosen items, in ascending order.
         */
        void selectedIndices(List<Integer> indices);

        /**
         * Called with the chosen items' texts, in the same order as selectedIndices.
         */
        void selectedStrings(List<String> strings);
    }

    private String[] items;
    /**
     * Same length as items; it is replaced, not resized, whenever items is set.
     */
    private boolean[] selection;
    private OnMultipleItemsSelectedListener listener;
    /**
     * Holds a single entry, the joined text of the choices, so the closed spinner shows all of
     * them on one line.
     */
    private final ArrayAdapter<String> adapter;

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        // Installed once in the constructor, because update clears and refills this same adapter.
        super.setAdapter(adapter);
    }

    public void setItems(String[] items) {
        this.items = items;
        // New items start with nothing chosen, so earlier choices never point at the wrong
        // entries.
        selection = new boolean[items.length];
        update();
    }

    /**
     * Chooses that one item alone.
     */
    @Override
    public void setSelection(int index) {
        // Before setItems there is no selection array, so the call falls back to the ordinary
        // single-position behaviour.
        if (items == null) {
            super.setSelection(index);
            return;
        }
        // A fresh array clears every other choice. With items Domingo through Sábado,
        // setSelection(1) leaves only "Segunda" shown. An index outside the array throws.
        selection = new boolean[items.length];
        selection[index] = true;
        update();
    }

    public void setListener(OnMultipleItemsSelectedListener listener) {
        this.listener = listener;
    }

    public String getSelectedItemsAsString() {
        return TextUtils.join(", ", chosenStrings());
    }

    @Override
    public boolean performClick() {
        // The dialog starts from the current selection array. Each tick is applied at once through
        // onClick, so the OK button needs no listener of its own.
        new AlertDialog.Builder(getContext()).setMultiChoiceItems(items, selection, this)
                .setPositiveButton(android.R.string.ok, null).show();
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the item's position in the dialog, the same index as in items.
        selection[which] = isChecked;
        update();
    }

    private void update() {
        adapter.clear();
        adapter.add(getSelectedItemsAsString());
        // Without a listener, only the shown text changes.
        if (listener != null) {
            listener.selectedIndices(chosenIndices());
            listener.selectedStrings(chosenStrings());
        }
    }

    private List<Integer> chosenIndices() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (selection[i]) {
                indices.add(i);
            }
        }
        return indices;
    }

    private List<String> chosenStrings() {
        List<String> strings = new ArrayList<>();
        // Strings follow the items' order, not the order of the ticks: ticking Segunda and then
        // Domingo still gives "Domingo, Segunda".
        for (int i : chosenIndices()) {
            strings.add(items[i]);
        }
        return strings;
    }
}
