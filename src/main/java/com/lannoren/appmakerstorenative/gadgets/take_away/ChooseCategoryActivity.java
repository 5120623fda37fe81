package com.lannoren.appmakerstorenative.gadgets.take_away;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.lannoren.appmakerstorenative.BaseAppActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;

/**
 * The activity is launched for a result, using CATEGORY_CHOOSER_REQUEST_CODE, and returns the
 * chosen subcategory under CATEGORY_ARG. The launching intent may carry a gadget id and a
 * preselected item under SUBCATEGORY_ITEM_ARG.
 */
public class ChooseCategoryActivity extends BaseAppActivity {

    public static final String CATEGORY_ARG = "category_arg";
    public static final String SUBCATEGORY_ITEM_ARG = "category_id_arg";
    public static final int CATEGORY_CHOOSER_REQUEST_CODE = 22;
    private CategoryListFragment categoryFragment;
    private CategoryListFragment subcategoryFragment;
    private long mGadgetId;
    private RealmTakeAwayItem mSubcategoryTakeAwayGadgetItem;
    /**
     * The tapped item is passed both as the item and as the category id. It then appears in the
     * second list itself if it has products, and that list's later page requests use its id.
     */
    private CategoryListFragment.OnItemClickListener mOnCategoryClick = new CategoryListFragment.OnItemClickListener() {
        @Override
        public void onItemClick(RealmTakeAwayItem category) {
            subcategoryFragment.fetchSubcategories(category, category.getId(), mGadgetId);
        }
    };

    private CategoryListFragment.OnItemClickListener mOnSubcategoryClick = new CategoryListFragment.OnItemClickListener() {
        @Override
        public void onItemClick(RealmTakeAwayItem subcategory) {
            Intent intent = new Intent();
            // The item is stored as a parcelable extra, so callers read it back with the
            // CATEGORY_ARG key.
            intent.putExtra(CATEGORY_ARG, subcategory);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar's title and icons in the variant that reads on the bar's colour
        setTheme(AppContentSettings.getInstance().isLight() ? R.style.Theme_AppCompat_Light : R.style.Theme_AppCompat_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_category);
        adjustActionBar();
        // Both fragments come from the layout just set, and adjustFragments calls their adapter
        // setters straight away.
        categoryFragment = (CategoryListFragment) getSupportFragmentManager().findFragmentById(R.id.categoryFragment);
        subcategoryFragment = (CategoryListFragment) getSupportFragmentManager().findFragmentById(R.id.subcategoryFragment);
        adjustFragments();
    }

    private void adjustFragments() {
        // A missing gadget id is read as 0, and that value goes into every request from both
        // lists.
        mGadgetId = getIntent().getLongExtra("gadget_id", 0L);
        mSubcategoryTakeAwayGadgetItem = getIntent().getParcelableExtra(SUBCATEGORY_ITEM_ARG);
        categoryFragment.setItemLayout(R.layout.fragment_take_away_category_item);
        subcategoryFragment.setItemLayout(R.layout.fragment_take_away_subcategory_item);
        categoryFragment.fetchCategories(mGadgetId);
        if (mSubcategoryTakeAwayGadgetItem == null) {
            //only categories will be shown
            subcategoryFragment.setMessage(R.string.choose_category);
        } else {
            RealmTakeAwayItem category;
            // When the passed item has a root item, the root becomes the preselected category and
            // its subcategories are listed. An item without a root is treated as the category
            // itself.
            if (mSubcategoryTakeAwayGadgetItem.getRootItem() != null) {
                category = mSubcategoryTakeAwayGadgetItem.getRootItem();
            } else {
                category = mSubcategoryTakeAwayGadgetItem;
            }
            long categoryId = category.getId();
            subcategoryFragment.fetchSubcategories(category, categoryId, mGadgetId);
            categoryFragment.setSelectionId(categoryId);
        }
        categoryFragment.setOnItemClickListener(mOnCategoryClick);
        subcategoryFragment.setOnItemClickListener(mOnSubcategoryClick);
    }

    private void adjustActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarUtils.setColor(actionBar);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.choose_category);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        super.onBackPressed();
        return super.onSupportNavigateUp();
    }
}
