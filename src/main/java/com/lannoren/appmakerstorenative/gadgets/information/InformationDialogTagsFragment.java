/*
 * Shows a filter dialog where the user ticks tags and chooses whether they combine with OR or AND.
 * newInstance puts a TagInfoHolder list and the initial OR flag into the arguments. onCreate reads
 * them back, and onCreateView binds the list to a ListView and preselects the matching radio
 * button. Ticking a checkbox updates the checked state of the TagInfoHolder in mTagsStateList. On
 * Show, that list and the radio choice go to the target fragment's onActivityResult with
 * InformationMainFragment.RESULT_CODE; Cancel dismisses without sending anything.
 */
package com.lannoren.appmakerstorenative.gadgets.information;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;

import java.util.ArrayList;
import java.util.List;

public class InformationDialogTagsFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Key for the boolean flag in both the arguments and the result intent: true means OR, false
     * means AND.
     */
    public static final String SELECTED_OR_CONDITION = "or_and";
    public static final String ARRAY_LIST_TAGS = "array_list_tags";

    /**
     * Argument key only; the result carries the list under ARRAY_LIST_TAGS instead.
     */
    private static final String TAGS_LIST = "TAGS_LIST";

    private ArrayList<TagInfoHolder> mTagsStateList;
    private boolean selectedOrCondition;

    private RadioGroup radioGroup;

    public static InformationDialogTagsFragment newInstance(ArrayList<TagInfoHolder> tagInfoHolders, boolean orCondition) {
        final InformationDialogTagsFragment informationDialogTagsFragment = new InformationDialogTagsFragment();
        final Bundle args = new Bundle(2);
        args.putParcelableArrayList(TAGS_LIST, tagInfoHolders);
        args.putBoolean(SELECTED_OR_CONDITION, orCondition);
        informationDialogTagsFragment.setArguments(args);
        return informationDialogTagsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the list stays null and the flag keeps its field default of false.
        // With arguments but no flag, the flag defaults to true (OR).
        if (getArguments() != null) {
            mTagsStateList = getArguments().getParcelableArrayList(TAGS_LIST);
            selectedOrCondition = getArguments().getBoolean(SELECTED_OR_CONDITION, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information_dialog_tags, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final ListView listView = (ListView) view.findViewById(R.id.listView);
        radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);
        view.findViewById(R.id.button_show).setOnClickListener(this);

        // The adapter holds this same list object, so checkbox changes show up in what showResults
        // sends.
        listView.setAdapter(new TagsCheckAdapter(getActivity(), mTagsStateList));

        // Restores the incoming mode so the dialog opens with it already selected.
        if (selectedOrCondition) {
            radioGroup.check(R.id.radio_button_or);
        } else {
            radioGroup.check(R.id.radio_button_and);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                dismiss();
                break;
            case R.id.button_show:
                showResults();
                break;
        }
    }

    private void showResults() {
        Intent intent = new Intent();
        // Both branches send the same list and differ only in the flag. If no radio button were
        // checked, the intent would carry no extras at all.
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.radio_button_and:
                intent.putExtra(SELECTED_OR_CONDITION, false);
                intent.putExtra(ARRAY_LIST_TAGS, mTagsStateList);
                break;
            case R.id.radio_button_or:
                intent.putExtra(SELECTED_OR_CONDITION, true);
                intent.putExtra(ARRAY_LIST_TAGS, mTagsStateList);
                break;
        }
        // Needs a target fragment set by the caller. The result is delivered directly with
        // InformationMainFragment's own result code, not Activity.RESULT_OK.
        getTargetFragment().onActivityResult(getTargetRequestCode(), InformationMainFragment.RESULT_CODE, intent);
        dismiss();
    }

    private class TagsCheckAdapter extends BaseAdapter {

        private Context context;
        private List<TagInfoHolder> mTagsStateList;
        private LayoutInflater layoutInflater;

        private TagsCheckAdapter(Context context, List<TagInfoHolder> tagsStateList) {
            this.context = context;
            this.mTagsStateList = tagsStateList;
            this.layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mTagsStateList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTagsStateList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions; this dialog never adds or removes rows.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // Views are looked up once, when a row is inflated, and cached in the view's tag for
            // reuse when the row is recycled.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.fragment_information_dialog_tags_item, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.text_view_title);
                holder.checkBox = (CheckBox) view.findViewById(R.id.check_box);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final TagInfoHolder tagInfoHolder = mTagsStateList.get(position);
            holder.title.setText(tagInfoHolder.getName());
            // The checked state and the listener are both reset on every bind, because a recycled
            // row still carries the previous position's state and listener.
            holder.checkBox.setChecked(tagInfoHolder.isChecked());
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The click has already toggled the box, so its new state is copied into the
                    // model. A click listener is used because the setChecked call above does not
                    // fire it, so binding never writes back.
                    tagInfoHolder.setChecked(holder.checkBox.isChecked());
                }
            });
            return view;
        }

        private class ViewHolder {
            TextView title;
            CheckBox checkBox;
        }

    }

}
