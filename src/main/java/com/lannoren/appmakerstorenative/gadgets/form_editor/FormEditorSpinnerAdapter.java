package com.lannoren.appmakerstorenative.gadgets.form_editor;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.lannoren.appmakerstorenative.data.realm.FormEditorSelectOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of a select field, filtered by title. The row id is the option id.
 */
public class FormEditorSpinnerAdapter extends ArrayAdapter<FormEditorSelectOption> {

    public FormEditorSpinnerAdapter(Context context, List<FormEditorSelectOption> options) {
        super(context, android.R.layout.simple_dropdown_item_1line,
                options == null ? new ArrayList<>() : new ArrayList<>(options));
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }
}
