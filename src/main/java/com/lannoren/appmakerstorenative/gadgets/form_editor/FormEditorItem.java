/*
 * Pairs a stored form-field definition with the state that one on-screen form keeps for it. The
 * definition getters read through to the wrapped item on each call. Visibility, selection, chosen
 * location, layout and entered values live only in this object and start unset, except visibility,
 * which starts shown. The location list is copied once in the constructor, so later changes to it
 * leave the wrapped item's list alone.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor;

import android.widget.LinearLayout;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem;
import com.lannoren.appmakerstorenative.data.realm.FormEditorLocation;
import com.lannoren.appmakerstorenative.data.realm.FormEditorSelectOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A form field on screen: its definition plus the view and the values entered.
 */
public class FormEditorItem {
    private final RealmFormEditorItem mItem;
    /**
     * Never null: a field without locations gets an empty list. getFormEditorLocationList hands
     * out this same list, so a caller that edits it changes this object's state.
     */
    private final List<FormEditorLocation> mLocations = new ArrayList<>();
    private boolean mShow = true;
    /**
     * Holds -1 until setSelected stores a chosen id.
     */
    private long mSelected = -1;
    /**
     * Null until setMultiselect is called, and the getter returns that same map, so callers can
     * get null.
     */
    private HashMap<Long, Boolean> mMultiselect;
    private LinearLayout mLinearLayout;
    private FormEditorLocation mFormEditorLocation;
    private String mDate;
    private String mInput;
    private String mImagePath;

    public FormEditorItem(RealmFormEditorItem item) {
        mItem = item;
        // The null check keeps addAll from being handed null when the definition has no locations.
        if (item.getLocations() != null) {
            mLocations.addAll(item.getLocations());
        }
    }

    public long getId() {
        return mItem.getId();
    }

    public String getType() {
        return mItem.getType();
    }

    public String getTitle() {
        return mItem.getTitle();
    }

    public String getTitleHelp() {
        return mItem.getTitleHelp();
    }

    public boolean isConditionalLogic() {
        return mItem.isConditionalLogic();
    }

    public boolean isKeepAfterSubmit() {
        return mItem.isKeepAfterSubmit();
    }

    public boolean isMandatory() {
        return mItem.isMandatory();
    }

    public boolean isAddress() {
        return mItem.isAddress();
    }

    public boolean isSenderEmail() {
        return mItem.isSenderEmail();
    }

    public List<FormEditorSelectOption> getSelectOptions() {
        return mItem.getSelectOptions();
    }

    public List<FormEditorLocation> getFormEditorLocationList() {
        return mLocations;
    }

    public boolean isShow() {
        return mShow;
    }

    public void setShow(boolean show) {
        mShow = show;
    }

    public long getSelected() {
        return mSelected;
    }

    public void setSelected(long selected) {
        mSelected = selected;
    }

    public HashMap<Long, Boolean> getMultiselect() {
        return mMultiselect;
    }

    public void setMultiselect(HashMap<Long, Boolean> multiselect) {
        mMultiselect = multiselect;
    }

    public LinearLayout getLinearLayout() {
        return mLinearLayout;
    }

    public void setLinearLayout(LinearLayout linearLayout) {
        mLinearLayout = linearLayout;
    }

    public FormEditorLocation getFormEditorLocation() {
        return mFormEditorLocation;
    }

    public void setFormEditorLocation(FormEditorLocation formEditorLocation) {
        mFormEditorLocation = formEditorLocation;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public void setInput(String input) {
        mInput = input;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }
}
