/*
 * Shows search results as a list. onCreate reads the search query from the intent and queries the
 * default Realm for finished gadgets whose title contains that query, ignoring case, sorted by
 * position. It hands those results to a SlidingMenuAdapter. The Realm opened in onCreate stays
 * open while the results are shown and is closed in onDestroy.
 */
package com.lannoren.appmakerstorenative;

import android.app.SearchManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lannoren.appmakerstorenative.adapters.SlidingMenuAdapter;
import com.lannoren.appmakerstorenative.adapters.gadget_list.OnGadgetItemClickListener;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;

import io.realm.Case;
import io.realm.Realm;

/**
 * In-app search: the stored gadgets whose title holds the query. A tap opens the gadget, the
 * "home" row goes back.
 */
public class SearchActivity extends BaseAppActivity implements OnGadgetItemClickListener {

    private Realm mRealm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sliding_menu);
        mRealm = Realm.getDefaultInstance();
        String query = getIntent().getStringExtra(SearchManager.QUERY);

        SlidingMenuAdapter adapter = new SlidingMenuAdapter(this);
        // A null query is replaced by an empty string so that a null never reaches the contains
        // condition.
        adapter.setData(mRealm.where(RealmGadget.class)
                .equalTo("isFinished", true)
                .contains("title", query != null ? query : "", Case.INSENSITIVE)
                .findAllSorted("position"));
        adapter.setOnGadgetItemClickListener(this);
        RecyclerView rvResults = (RecyclerView) findViewById(R.id.rvMenuItems);
        rvResults.setLayoutManager(new LinearLayoutManager(this));
        rvResults.setAdapter(adapter);
    }

    @Override
    public void onGadgetClicked(RealmGadget gadget) {
        // The adapter's first row reports a null gadget; here that closes the search and returns
        // to the screen that started it.
        if (gadget == null) {
            finish();
        } else {
            new GadgetTransactionImpl(this).onNewGadgetSelected(gadget.getKey(), gadget.getId());
        }
    }

    @Override
    protected void onDestroy() {
        mRealm.close();
        super.onDestroy();
    }
}
