/*
 * Base for fragments that show one gadget from Realm, identified by a gadget id and a parent id
 * read from the fragment arguments in onCreate. Its lookups fetch the gadget, its settings and its
 * items by matching gadgetId together with id. The subgadget panel is filled by placing a
 * SubGadgetFragment into R.id.subgadgets. replaceFragment swaps both the main container and that
 * panel in a single transaction. Subclasses must call super.onCreate before any lookup, because
 * the ids are zero until then.
 */
package com.lannoren.appmakerstorenative.gadgets;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem;
import com.lannoren.appmakerstorenative.data.realm.RealmLong;
import com.lannoren.appmakerstorenative.fragments.SubGadgetFragment;
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.List;

public abstract class BaseRealmGadgetFragment extends BaseAppFragment {

    /**
     * Identifies the gadget; it is read once from the arguments.
     */
    private long mGadgetId;
    /**
     * Identifies the current item within the gadget. It equals mGadgetId at the root level and can
     * be changed with setParentId.
     */
    private long mParentId;

    @CallSuper
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mGadgetId = GadgetParamBundle.getGadgetId(getArguments());
        mParentId = GadgetParamBundle.getParentId(getArguments());
    }

    protected RealmGadget getRealmGadget() {
        // Returns null when no gadget with this id is stored; every caller checks for that.
        return getRealm().where(RealmGadget.class).equalTo("id", getGadgetId()).findFirst();
    }

    @Nullable
    protected GadgetSettings getGadgetSettings() {
        RealmGadget gadget = getRealmGadget();
        if (gadget != null) {
            return gadget.getSettings();
        } else {
            return null;
        }
    }

    @Nullable
    protected <T extends RealmObject> T getContentGadgetItem(Class<T> clazz) {
        // Matches both gadgetId and id, so an item with the same id under another gadget is not
        // returned.
        return getRealm().where(clazz).equalTo("gadgetId", getGadgetId()).equalTo("id", getParentId()).findFirst();
    }

    @Nullable
    protected RealmGadgetItem getGadgetItem() {
        return getGadgetItem(getGadgetId(), getParentId());
    }

    @Nullable
    protected RealmGadgetItem getGadgetItem(long gadgetId, long parentId) {
        return getRealm().where(RealmGadgetItem.class).equalTo("gadgetId", gadgetId).equalTo("id", parentId).findFirst();
    }

    @CallSuper
    public void initRootSubgadgets() {
        // Builds the panel from the gadget's own subgadget list, whereas initCurrentSubgadgets
        // uses the current item's list.
        RealmGadget realmGadget = getRealmGadget();
        if (realmGadget != null) {
            RealmList<RealmLong> subgadgetIds = realmGadget.getSubGadgetIds();
            initSubgadgets(subgadgetIds);
        }
    }

    @CallSuper
    public void setDefaultTitle() {
        RealmGadget realmGadget = getRealmGadget();
        if (realmGadget != null) {
            ActionBarUtils.setTitle(getActivity(), realmGadget.getTitle());
        }
    }

    @CallSuper
    public void initCurrentSubgadgets() {
        RealmGadgetItem subgadget = getGadgetItem();
        if (subgadget != null) {
            RealmList<RealmLong> subgadgetIds = subgadget.getSubGadgetIds();
            initSubgadgets(subgadgetIds);
        }
    }

    @CallSuper
    public void initSubgadgets(List<RealmLong> subgadgetIds) {
        Fragment fragment = SubGadgetFragment.Companion.newInstance(getArguments(), subgadgetIds);
        // Allows committing after state has been saved without throwing, at the cost of possibly
        // losing this change on restore.
        getFragmentManager().beginTransaction().replace(R.id.subgadgets, fragment).commitAllowingStateLoss();
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        // Passes null subgadget ids to the three-argument overload.
        replaceFragment(fragment, addToBackStack, null);
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack, @Nullable List<RealmLong> subgadgetIds) {
        // A null fragment, for example from a subclass with no child for an item, makes this a
        // no-op.
        if (fragment == null) {
            return;
        }
        Bundle arguments = fragment.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            fragment.setArguments(arguments);
        }
        // Overwrites any gadget_id already in the target's arguments with this fragment's gadget
        // id.
        arguments.putLong("gadget_id", getGadgetId());

        FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(R.id.container, fragment);
        // The new panel is built from this fragment's arguments, not the target's, together with
        // the given ids, which may be null.
        transaction.replace(R.id.subgadgets, SubGadgetFragment.Companion.newInstance(getArguments(), subgadgetIds));

        if (addToBackStack) {
            // Both replacements share one back-stack entry, so pressing back restores the
            // container and the panel together.
            transaction.addToBackStack(null);
        }
        // A plain commit throws if it runs after the activity has saved its state.
        transaction.commit();
    }

    public boolean isRootLevel() {
        // True when the parent id equals the gadget id, for example gadget 5 with parent 5.
        return getParentId() == getGadgetId();
    }

    public long getGadgetId() {
        return mGadgetId;
    }

    public void setParentId(long parentId) {
        // Changes only the field, not the arguments, and affects the lookups that follow.
        mParentId = parentId;
    }

    public long getParentId() {
        return mParentId;
    }
}
