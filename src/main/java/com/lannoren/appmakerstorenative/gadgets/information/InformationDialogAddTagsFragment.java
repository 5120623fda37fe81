/*
 * Lets the user edit a comma-separated tag string in a dialog. newInstance stores the string in
 * the arguments, onCreate splits it into mTags, and the RecyclerView adapter displays that same
 * list object. Pressing Add appends the typed tag to mTags, and each row's remove button deletes
 * from it. Pressing OK joins the list with ", " and passes it to the target fragment's
 * onActivityResult under TAGS_ARG. Because fragment and adapter share one list, each change is
 * made to mTags first and then announced to the adapter with a matching notify call.
 */
package com.lannoren.appmakerstorenative.gadgets.information;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class InformationDialogAddTagsFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Key for both the input argument and the result extra, so the caller reads the edited string
     * back under the same name.
     */
    public static final String TAGS_ARG = "tags_arg";
    public static final int REQUEST_CODE = 22;
    private ArrayList<String> mTags;
    private InformationTagsAdapter mAdapter;
    private EditText etTag;

    /**
     * The dialog must be created through this factory, because onCreate reads the arguments it
     * sets. A null value comes back from getString as the "" default, which gives an empty list.
     */
    public static InformationDialogAddTagsFragment newInstance(final String tags) {
        final InformationDialogAddTagsFragment informationDialogAddTagsFragment = new InformationDialogAddTagsFragment();
        final Bundle args = new Bundle();
        args.putString(TAGS_ARG, tags);
        informationDialogAddTagsFragment.setArguments(args);
        return informationDialogAddTagsFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String tags = getArguments().getString(TAGS_ARG, "");
        mTags = new ArrayList<>();
        if (!TextUtils.isEmpty(tags)) {
            // StringTokenizer skips empty fields between consecutive commas, and tokens are not
            // trimmed, so "a, b" gives "a" and " b".
            final StringTokenizer st = new StringTokenizer(tags,",");
            while(st.hasMoreElements()) {
                final String tag = st.nextElement().toString();
                if (!TextUtils.isEmpty(tag)) {
                    mTags.add(tag);
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_information_dialog_add_tags, container, false);
        // Removes the dialog's title bar; the feature request has to happen before the dialog's
        // content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        etTag = (EditText) view.findViewById(R.id.etTag);

        final RecyclerView rvTags = (RecyclerView) view.findViewById(R.id.rvTags);
        rvTags.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvTags.setItemAnimator(new DefaultItemAnimator());
        rvTags.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        mAdapter = new InformationTagsAdapter(getActivity());
        // The adapter stores this reference rather than a copy of the elements, so later additions
        // and removals on mTags are what it shows.
        mAdapter.setData(mTags);
        rvTags.setAdapter(mAdapter);

        view.findViewById(R.id.btnAdd).setOnClickListener(this);
        view.findViewById(R.id.btnOk).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btnAdd:
                addCurrentTag();
                break;
            case R.id.btnOk:
                showResults();
                break;
        }
    }

    /**
     * Empty input is ignored. After appending, the new tag is the last element, so getItemCount()
     * - 1 is its index: with two tags already listed, the third is inserted at 2.
     */
    private void addCurrentTag() {
        final String tagName = etTag.getText().toString();
        if (!TextUtils.isEmpty(tagName)) {
            mTags.add(tagName);
            etTag.setText(null);
            mAdapter.notifyItemInserted(mAdapter.getItemCount() - 1);
        }
    }


    /**
     * Requires the caller to have set a target fragment, since getTargetFragment() returns null
     * otherwise. The result goes straight to that fragment, not through the activity.
     */
    private void showResults() {
        final Intent intent = new Intent();
        intent.putExtra(TAGS_ARG, getTagsFromList(mTags));
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dismiss();
    }

    /**
     * Joins without a trailing separator: ["a","b","c"] becomes "a, b, c", an empty list gives ""
     * and null gives null.
     */
    private String getTagsFromList(final List<String> tags) {
        if (tags == null) {
            return null;
        }

        final SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < tags.size(); i++) {
            builder.append(tags.get(i));

            if (i < tags.size() - 1) {
                builder.append(", ");
            }
        }

        return builder.toString();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        View btnRemove;
        public ViewHolder(final View view) {
            super(view);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            btnRemove = view.findViewById(R.id.btnRemove);
        }
    }

    /**
     * Non-static so the remove handler can reach the fragment's mTags, which after setData is the
     * same list as mData.
     */
    public class InformationTagsAdapter extends RecyclerView.Adapter<ViewHolder> {
        private Context mContext;
        private List<String> mData;

        public InformationTagsAdapter(final Context context) {
            mContext = context;
        }

        public void setData(final List<String> data) {
            mData = data;

            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_information_tags_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final String tag = mData.get(position);
            holder.tvTitle.setText(tag);

            holder.btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Reads the position at click time because the bind-time position is stale
                    // once earlier rows have been removed.
                    final int position = holder.getAdapterPosition();
                    mTags.remove(position);
                    notifyItemRemoved(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mData == null ? 0 : mData.size();
        }
    }

}
