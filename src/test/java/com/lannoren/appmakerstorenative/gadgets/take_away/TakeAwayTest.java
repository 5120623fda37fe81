/*
 * Exercises the take-away gadget through its screens under Robolectric. The @Before opens it from
 * the home list into a TakeAwayActivity and waits for the Pizza category; the tests then browse
 * categories, fill the cart, run the order form and pay. The server from AppHost.start() is both
 * the backend and the check. Tests edit its store to change stock or settings mid-test, read the
 * cart back over HTTP with the session token, and inspect stored orders and point balances. Views
 * are found by shown text and clicked through their clickable parent, with AppHost.idle and
 * waitFor keeping the main looper and pending answers in step. signOut clears the static token
 * state that signIn sets.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lannoren.appmakerstorenative.AppHost;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.dagger.ApiModule;
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.managers.RealmContentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.Consumer;

import io.realm.Realm;

import stubserver.StubServer;

/**
 * The take-away gadget as a user reaches it: from the home screen's list, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TakeAwayTest {

    private StubServer mServer;
    /**
     * Replaced in failedLevelStillShowsItsListAndSwitchesViewMode, where the activity is rebuilt
     * from the same intent.
     */
    private TakeAwayActivity mActivity;

    @Before
    public void openGadgetFromHome() {
        mServer = AppHost.start();
        // Launched with a MAIN/LAUNCHER intent, as the device's launcher would start it.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(AppHost.waitFor(() -> find(home, "Take-away") != null));
        click(find(home, "Take-away"));
        Intent open = null;
        // The home screen may start several activities. The queue is drained until the intent for
        // TakeAwayActivity turns up; if none does, open stays null and the next assertion fails.
        for (Intent next; open == null && (next = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && TakeAwayActivity.class.getName().equals(next.getComponent().getClassName())) open = next;
        }
        assertNotNull(open);
        mActivity = Robolectric.buildActivity(TakeAwayActivity.class, open).setup().get();
        // Pizza is a top-level category, so its text means the catalogue's first level has loaded.
        waitForText("Pizza");
    }

    @After
    public void signOut() {
        // The token and the stored user are both cleared, because both outlive the activity and
        // would leave the next test signed in.
        UserToken.setStaticToken(null);
        com.lannoren.appmakerstorenative.data.user_realm.RealmUser.clear();
    }

    // Catalogue: categories, paging, tabs, list/grid, search
    @Test
    public void browsesTheCatalogue() {
        tap("Pizza");
        tap("Classic pizza");
        waitForText("Margherita");
        // The next page is asked for near the end of page 1, so the count is polled until both
        // pages are in: 1 header plus 7 products makes 8.
        RecyclerView products = mActivity.findViewById(R.id.rvProducts);
        // the category's header and its 7 products: page 2 follows near the end of page 1
        assertTrue(AppHost.waitFor(() -> products.getAdapter().getItemCount() == 8));

        tap("Hot");
        assertTrue(AppHost.waitFor(() -> products.getAdapter().getItemCount() == 3));
        tap("All");
        // The list opens as a grid. The menu item swaps in a non-grid layout manager on the same
        // RecyclerView.
        assertTrue(products.getLayoutManager() instanceof android.support.v7.widget.GridLayoutManager);
        shadowOf(mActivity).clickMenuItem(R.id.take_away_view_mode);
        assertTrue(!(products.getLayoutManager() instanceof android.support.v7.widget.GridLayoutManager));

        // This search submits without expanding the SearchView first.
        search("mar");
        assertTrue(AppHost.waitFor(() -> products.getAdapter().getItemCount() == 3 && find("Marinara") != null));
    }

    // Catalogue: pull past the end opens the next category, past the last one the parent's next;
    // past the top, even when the finger starts on a product, the previous one
    @Test
    public void pullOpensNeighbourCategoriesAndTheChooserJumps() {
        tap("Pizza");
        tap("Special pizza");
        waitForText("Calzone");
        // From y = 600, a dy of -400 drags the finger upward past the end of the list. The Drinks
        // title shows the neighbour category opened, which for Special pizza lies at the parent's
        // level.
        pull(600, -400);
        waitForText("Drinks");
        waitForText("Cola");
        // The same pull from Drinks opens the category after it, the one holding Tiramisu.
        pull(600, -400);
        waitForText("Tiramisu");
        // the last category: nothing after it, then back from a pull on a product
        pull(600, -400);
        View tiramisu = rowOf("Tiramisu");
        // A dy of +400 moves the finger down past the top, back to the previous category, Cola's.
        pull(tiramisu.getTop() + tiramisu.getHeight() / 2f, 400);
        waitForText("Cola");

        // The picker is started for a result. startedForResult takes it from the recorded queue,
        // and the chooser is built from that intent.
        click(mActivity.findViewById(R.id.llCategoryPicker));
        Intent choose = startedForResult(ChooseCategoryActivity.class);
        ChooseCategoryActivity chooser = Robolectric.buildActivity(ChooseCategoryActivity.class, choose).setup().get();
        // after the climb Drinks sits at the top level: the chooser offers it, not Pizza's subcategories
        View subcategories = chooser.getSupportFragmentManager().findFragmentById(R.id.subcategoryFragment).getView();
        // Waits for either entry, so showing the wrong level fails on the next assertion instead
        // of timing out.
        assertTrue(AppHost.waitFor(() -> find(subcategories, "Drinks") != null || find(subcategories, "Special pizza") != null));
        assertNotNull(find(subcategories, "Drinks"));
        assertTrue(AppHost.waitFor(() -> find(chooser.getWindow().getDecorView(), "Pizza") != null));
        click(find(chooser.getWindow().getDecorView(), "Pizza"));
        assertTrue(AppHost.waitFor(() -> find(chooser.getWindow().getDecorView(), "Classic pizza") != null));
        click(find(chooser.getWindow().getDecorView(), "Classic pizza"));
        // Picking a category without children finishes the chooser at once. Its result is passed
        // back with receiveResult, because Robolectric doesn't deliver it.
        assertTrue(chooser.isFinishing());
        shadowOf(mActivity).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        waitForText("Margherita");
    }

    // Catalogue: a level whose first answer fails (server error) still gets its list, and list/grid switches
    @Test
    public void failedLevelStillShowsItsListAndSwitchesViewMode() {
        // Pizza holds only Classic pizza, so opening it asks for its one entry first
        JsonArray items = mServer.store().gadget(2).getAsJsonArray("items");
        // Entry 22 is removed from the end backwards so that removals don't shift indices still to
        // be checked. The activity is then rebuilt so its first load sees the edited tree.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getAsJsonObject().get("id").getAsLong() == 22) items.remove(i);
        }
        mActivity = Robolectric.buildActivity(TakeAwayActivity.class, mActivity.getIntent()).setup().get();
        waitForText("Pizza");
        // that answer fails: Classic pizza's entry is broken at the server
        for (JsonElement item : items) {
            // type is removed only after the rebuild, so the top level loads and only the answer
            // for opening Pizza breaks.
            if (item.getAsJsonObject().get("id").getAsLong() == 21) item.getAsJsonObject().remove("type");
        }
        tap("Pizza");
        RecyclerView products = mActivity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.rvProducts);
        // (after the request's retries)
        assertTrue(AppHost.waitFor(() -> products.getAdapter() != null));
        RecyclerView.LayoutManager before = products.getLayoutManager();
        shadowOf(mActivity).clickMenuItem(R.id.take_away_view_mode);
        // Checked by identity: the switch installs a new layout manager object.
        assertTrue(products.getLayoutManager() != before);
    }

    // Product: product detail, + and - with the badge
    @Test
    public void addsProductsFromTheDetailAndTheBadgeFollows() {
        tap("Drinks");
        tap("Cola");
        // Waits for a text on the product detail screen before its buttons are used.
        waitForText("4000000000017");
        TextView badge = mActivity.findViewById(R.id.tvCount);
        click(mActivity.findViewById(R.id.btnAddToCart));
        click(mActivity.findViewById(R.id.btnAddToCart));
        // The toolbar badge and the server's cart line for item 201 must both reach 2. They update
        // separately, so they are polled together.
        assertTrue(AppHost.waitFor(() -> "2".equals(badge.getText().toString()) && cartCount(201) == 2));
        click(mActivity.findViewById(R.id.btnRemoveFromCart));
        assertTrue(AppHost.waitFor(() -> "1".equals(badge.getText().toString()) && cartCount(201) == 1));
    }

    // Cart rules: stock and per-order limits in the app, the server's refusal undone
    @Test
    public void refusesBeyondStockAndPerOrderLimit() {
        tap("Drinks");
        tap("Cola");
        waitForText("4000000000017");
        // Three adds reach the per-order limit for Cola.
        for (int i = 0; i < 3; i++) click(mActivity.findViewById(R.id.btnAddToCart));
        assertTrue(AppHost.waitFor(() -> cartCount(201) == 3));
        // The fourth add is refused in the app with the resource's text and never reaches the
        // server, so the cart stays at 3.
        click(mActivity.findViewById(R.id.btnAddToCart));
        assertEquals(text(R.string.error_reached_max_quantity_per_order), ShadowToast.getTextOfLatestToast());
        assertEquals(3, cartCount(201));

        // Back to the category list, where Water is tapped into its own detail.
        mActivity.onBackPressed();
        tap("Water");
        waitForText("Water");
        // meanwhile the shop has sold all but one bottle
        for (JsonElement item : mServer.store().gadget(2).getAsJsonArray("items")) {
            // Stock is set to 1 after the detail has loaded, so the app allows both adds and only
            // the server refuses the second. The cart and the shown count both end at 1.
            if (item.getAsJsonObject().get("id").getAsLong() == 202) item.getAsJsonObject().addProperty("remainingQuantity", 1);
        }
        click(mActivity.findViewById(R.id.btnAddToCart));
        click(mActivity.findViewById(R.id.btnAddToCart));
        assertTrue(AppHost.waitFor(() -> text(R.string.take_away_product_not_available_msg).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, cartCount(202));
        assertEquals("1", ((TextView) mActivity.findViewById(R.id.tvCountInCart)).getText().toString());
    }

    // Cart rule: a product with a minimum amount goes in at it and leaves it only when confirmed
    @Test
    public void baseQuantityIsConfirmedBeforeRemoving() {
        tap("Pizza");
        tap("Special pizza");
        waitForText("Calzone");
        View row = rowOf("Calzone");
        // A single + puts Calzone in at its minimum amount, 2, not 1.
        click(row.findViewById(R.id.btnAddToCart));
        assertTrue(AppHost.waitFor(() -> cartCount(112) == 2));
        // pause keeps the next tap outside the list's 500 ms tap filter.
        pause();
        // rowOf runs again because the row may have been rebound after the cart changed.
        click(rowOf("Calzone").findViewById(R.id.btnRemoveFromCart));
        // - at the base quantity doesn't remove the product straight away; it opens a confirmation
        // dialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        ((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining keeps the base quantity of 2 in the server's cart.
        assertEquals(2, cartCount(112));
        pause();
        click(rowOf("Calzone").findViewById(R.id.btnRemoveFromCart));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removes the whole base quantity at once, taking the count from 2 to 0.
        assertTrue(AppHost.waitFor(() -> cartCount(112) == 0));
    }

    // Cart: the cart's lines change, then on to the order form
    @Test
    public void cartChangesQuantityAndOpensTheOrderForm() {
        // fillCart leaves 2 Margherita and 1 Quattro formaggi, on which the checks below depend.
        fillCart();
        click(mActivity.findViewById(R.id.btnCart));
        waitForText("Margherita");
        // + on the cart line raises Margherita from 2 to 3, both on the server and in the row's
        // tvQuantity.
        click(rowOf("Margherita").findViewById(R.id.btnAddToCart));
        assertTrue(AppHost.waitFor(() -> cartCount(101) == 3 && find("Margherita") != null
                && "3".equals(((TextView) rowOf("Margherita").findViewById(R.id.tvQuantity)).getText().toString())));
        // - on a line of quantity 1 drops it from the cart and its row from the list.
        click(rowOf("Quattro formaggi").findViewById(R.id.btnRemoveFromCart));
        assertTrue(AppHost.waitFor(() -> cartCount(103) == 0 && find("Margherita") != null && find("Quattro formaggi") == null));
        // 3 x 8.00 plus 10% VAT
        assertEquals("26.40 EUR", textOf(R.id.take_away_total));
        click(mActivity.findViewById(R.id.button_continue));
        // Continue replaces the cart with the order form fragment, found by its tag.
        assertTrue(AppHost.waitFor(() -> processOrder() != null));
    }

    // Order form and its rules: obligatory checks in their order, then totals (discounts, delivery, option, tax)
    @Test
    public void orderFormChecksObligatoryFieldsAndComputesTotals() {
        // Signing in first lets the form offer the user-bound choices used below, such as the
        // discount.
        signIn();
        fillCart();
        openOrderForm();
        // 2 x 8.00 Margherita, 1 x 8.00 Quattro formaggi (10.00 before its 20%), VAT 10% on top
        assertEquals("26.00 EUR", textOf(R.id.take_away_total));
        assertEquals("2.00 EUR", textOf(R.id.tvDiscount));
        assertEquals("26.40 EUR", textOf(R.id.tvTotalPay));

        // Each continue reports only the first unmet rule, so the rules are met one at a time:
        // packaging (a toast), then discount and delivery (dialog messages), then the text block
        // and the custom field (field errors).
        continueOrder();
        assertEquals("You have to choose Packaging", ShadowToast.getTextOfLatestToast());
        Spinner packaging = (Spinner) ((ViewGroup) mActivity.findViewById(R.id.llDropDowns)).getChildAt(0).findViewById(R.id.spinner);
        // Position 2 of the first drop-down is chosen. idle lets the spinner's listener run before
        // the next continue.
        packaging.setSelection(2);
        AppHost.idle();
        continueOrder();
        // shownMessage also dismisses the dialog, so the next message is read from a fresh one.
        assertEquals(text(R.string.error_you_have_to_choose_your_discount), shownMessage());
        chooseDiscount();
        continueOrder();
        assertEquals(text(R.string.please_choose_delivery_type), shownMessage());
        chooseDelivery("12 Harbour Street");
        continueOrder();
        assertEquals(text(R.string.take_away_error_text_block_is_mandatory), ((EditText) mActivity.findViewById(R.id.edit_text_text_block)).getError().toString());
        // The second custom field gets its error in the same pass as the text block.
        assertNotNull(((EditText) ((ViewGroup) mActivity.findViewById(R.id.linear_layout_custom_fields)).getChildAt(1)).getError());

        // (24.00 - 10% student) + 3.50 delivery + 1.00 box, plus 10% VAT
        assertEquals("2.40 EUR", textOf(R.id.tvAdditionalDiscount));
        assertEquals("3.50 EUR", textOf(R.id.take_away_delivery_price));
        assertEquals("28.71 EUR", textOf(R.id.tvTotalPay));
        // pick-up after delivery drops the fee
        chooseDelivery(null);
        // Without the delivery fee: (24.00 − 2.40 + 1.00) × 1.10 = 22.60 × 1.10 = 24.86.
        assertEquals(text(R.string.take_away_delivery_name_pickup), textOf(R.id.btnChooseDeliveryType));
        assertEquals("0.00 EUR", textOf(R.id.take_away_delivery_price));
        assertEquals("24.86 EUR", textOf(R.id.tvTotalPay));

        // with the tax included in the prices the total stays as it is
        mServer.store().gadget(2).getAsJsonObject("settings").addProperty("taxIsIncluded", true);
        mActivity.onBackPressed();
        waitForText(text(R.string.process_order));
        openOrderForm();
        // Here the tax is taken out of the 24.00 total rather than added: 24.00 × 10 / 110 = 2.18.
        assertEquals("24.00 EUR", textOf(R.id.tvTotalPay));
        assertEquals("2.18 EUR", textOf(R.id.take_away_tax));
    }

    // Order form: the order form of a gadget stored without settings, or without payment solutions, and of an empty cart
    @Test
    public void orderFormWithoutSettingsPaymentSolutionsOrCart() {
        fillCart();
        // The gadget is written to Realm as the sync would write it, so the form opens with no
        // settings object at all. It still totals 26.40.
        storeGadget(gadget -> gadget.remove("settings"));
        openOrderForm();
        assertTrue(textOf(R.id.tvTotalPay).startsWith("26.40 "));

        mActivity.onBackPressed();
        // With an empty paymentSolutions array, continuing after the packaging choice stops at the
        // payment rule.
        storeGadget(gadget -> gadget.getAsJsonObject("settings").add("paymentSolutions", new JsonArray()));
        openOrderForm();
        ((Spinner) ((ViewGroup) mActivity.findViewById(R.id.llDropDowns)).getChildAt(0).findViewById(R.id.spinner)).setSelection(2);
        AppHost.idle();
        continueOrder();
        assertEquals("You have to choose Payment", ShadowToast.getTextOfLatestToast());

        // an empty cart: no totals and no continue, also after the drop-downs' first selection
        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.container, TakeAwayProcessOrderFragment
                .newInstance(processOrder().getArguments(), new TakeAwayOrder())).commitNow();
        // 300 ms lets the drop-downs fill and make their first selection before the assertions.
        AppHost.waitFor(() -> false, 300);
        assertTrue(((ViewGroup) mActivity.findViewById(R.id.llDropDowns)).getChildCount() > 0);
        assertTrue(!mActivity.findViewById(R.id.button_continue).isShown());
    }

    // Order form, payment and history: delivery to a new address with a discount, paid by invoice, then in the history
    @Test
    public void paysByInvoiceAndTheOrderIsInTheHistory() {
        signIn();
        fillCart();
        openOrderForm();
        completeForm();
        // choosePayment picks the spinner entry whose text equals the name.
        choosePayment("Invoice");
        continueOrder();
        waitForText("Thank you! Your order has been submitted.");
        assertTrue(mActivity.findViewById(R.id.btnShare).isShown());
        // The orders the server stored on submit.
        List<JsonObject> orders = mServer.store().state("takeaway.orders", java.util.ArrayList::new);
        assertEquals(1, orders.size());
        // The address typed in chooseDelivery reaches the server in the order's delivery location.
        assertEquals("12 Harbour Street", orders.get(0).getAsJsonObject("details").getAsJsonObject("deliveryLocation").get("address").getAsString());
        // A submitted order empties the server's cart.
        assertEquals(0, cartCount(101));

        click(mActivity.findViewById(R.id.btnHistory));
        // The history row is matched by prefix, since its text goes on after the order number.
        waitForText("Order " + orders.get(0).get("number").getAsString(), true);
    }

    // Payment: points are taken from the user's balance
    @Test
    public void paysWithPoints() {
        signIn();
        fillCart();
        openOrderForm();
        completeForm();
        choosePayment("Points");
        continueOrder();
        waitForText("Thank you! Your order has been submitted.");
        // signIn's copy stored under ta-test is the user the server charges, so the balance is
        // read from there.
        JsonObject user = mServer.store().tokens.get("ta-test");
        assertEquals(150 - 29, user.getAsJsonArray("points").get(0).getAsJsonObject().get("available").getAsInt());
    }

    // Payment: card and PayPal payments stay unpaid and end in the payment's error text
    @Test
    public void stripeAndPaypalStayUnpaid() {
        signIn();
        fillCart();
        openOrderForm();
        completeForm();
        choosePayment("Credit card (Stripe)");
        continueOrder();
        // The Stripe dialog is recognised by its purchase button, since other dialogs may have
        // been shown earlier.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.Dialog && ShadowDialog.getLatestDialog().findViewById(R.id.btnPurchase) != null));
        Dialog stripe = ShadowDialog.getLatestDialog();
        ViewGroup card = stripe.findViewById(R.id.cardInputWidget);
        ((EditText) card.getChildAt(0)).setText("4242424242424242");
        ((EditText) card.getChildAt(1)).setText("12/40");
        ((EditText) card.getChildAt(2)).setText("123");
        click(stripe.findViewById(R.id.btnPurchase));
        AppHost.waitFor(() -> false, 300);
        // Purchase leaves the dialog open. Cancel then shows the canceled-payment text.
        assertTrue(stripe.isShowing());
        click(stripe.findViewById(R.id.btnCancel));
        waitForText(text(R.string.take_away_error_payment_canceled));

        // Back to the cart, then a fresh form, because the previous one has ended in the payment
        // error.
        mActivity.onBackPressed();
        openOrderForm();
        completeForm();
        choosePayment("PayPal");
        continueOrder();
        // PayPal's activity is built from its intent, and whatever result code and intent it set
        // are passed back by hand.
        Intent pay = startedForResult(com.paypal.android.sdk.payments.PaymentActivity.class);
        Activity paypal = Robolectric.buildActivity(com.paypal.android.sdk.payments.PaymentActivity.class, pay).setup().get();
        shadowOf(mActivity).receiveResult(pay, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
        waitForText(text(R.string.take_away_error_payment_canceled));
        // Neither payment path stored an order on the server.
        assertEquals(0, ((List<?>) mServer.store().state("takeaway.orders", java.util.ArrayList::new)).size());
    }

    // --- the user's steps

    private void signIn() {
        // deepCopy keeps the app's users list in the store unchanged when the server changes this
        // token's user, for example its points.
        JsonObject user = mServer.store().app.getAsJsonArray("users").get(0).getAsJsonObject().deepCopy();
        mServer.store().tokens.put("ta-test", user);
        // The app reads this static token as the signed-in session. signOut clears it after each
        // test.
        UserToken.setStaticToken("ta-test");
    }

    /** 2 Margherita and 1 Quattro formaggi, as a user adds them in the list. */
    private void fillCart() {
        tap("Pizza");
        tap("Classic pizza");
        waitForText("Margherita");
        click(rowOf("Margherita").findViewById(R.id.btnAddToCart));
        // Each pause keeps consecutive taps outside the list's 500 ms tap filter. rowOf runs again
        // after each one, in case the row was rebound.
        pause();
        click(rowOf("Margherita").findViewById(R.id.btnAddToCart));
        pause();
        click(rowOf("Quattro formaggi").findViewById(R.id.btnAddToCart));
        // Both cart lines are polled on the server, since each add is answered asynchronously.
        assertTrue(AppHost.waitFor(() -> cartCount(101) == 2 && cartCount(103) == 1));
    }

    /** The sync's storing of the take-away gadget as the server sends it, changed by the edit. */
    private void storeGadget(Consumer<JsonObject> edit) {
        // A deep copy, so the edit doesn't change what the server sends. The edited JSON goes
        // through the app's own Gson into a RealmGadget and is stored as a synced gadget would be.
        JsonObject gadget = mServer.store().gadget(2).deepCopy();
        edit.accept(gadget);
        Realm realm = Realm.getDefaultInstance();
        RealmContentManager.getInstance().addGadgetToRealm(realm,
                ApiModule.createGson().fromJson(gadget, RealmGadget.class));
        realm.close();
    }

    private void openOrderForm() {
        // Waiting for Quattro formaggi makes sure the cart's lines have loaded before continue is
        // tapped.
        click(mActivity.findViewById(R.id.btnCart));
        waitForText("Quattro formaggi");
        click(mActivity.findViewById(R.id.button_continue));
        // Both the fragment and its totals view must exist before the form is used.
        assertTrue(AppHost.waitFor(() -> processOrder() != null && mActivity.findViewById(R.id.tvTotalPay) != null));
    }

    private void completeForm() {
        // Packaging is the first of the drop-downs in llDropDowns.
        Spinner packaging = (Spinner) ((ViewGroup) mActivity.findViewById(R.id.llDropDowns)).getChildAt(0).findViewById(R.id.spinner);
        packaging.setSelection(2);
        chooseDiscount();
        chooseDelivery("12 Harbour Street");
        ((EditText) mActivity.findViewById(R.id.edit_text_text_block)).setText("Ring twice");
        ViewGroup fields = mActivity.findViewById(R.id.linear_layout_custom_fields);
        ((EditText) fields.getChildAt(1)).setText("+15550100");
        // idle lets the text watchers and listeners run before the next continue.
        AppHost.idle();
    }

    private void chooseDiscount() {
        click(mActivity.findViewById(R.id.take_away_additional_discount));
        // The discount chooser opens as a GadgetActivity for a result.
        Intent choose = startedForResult(com.lannoren.appmakerstorenative.GadgetActivity.class);
        Activity chooser = Robolectric.buildActivity(com.lannoren.appmakerstorenative.GadgetActivity.class, choose).setup().get();
        // The list is found as the parent of the "Student (10%)" text, and its first child is
        // clicked. The chooser's result is then passed back by hand.
        android.widget.ListView list = (android.widget.ListView) find(chooser.getWindow().getDecorView(), "Student (10%)").getParent();
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(mActivity).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** Delivery to the address, or pick-up for none, tapped as a user would. */
    private void chooseDelivery(String address) {
        // The delivery choice opens a dialog. idle lets it show before its views are searched.
        click(mActivity.findViewById(R.id.btnChooseDeliveryType));
        AppHost.idle();
        if (address == null) {
            click(find(text(R.string.take_away_delivery_name_pickup)));
        } else {
            click(mActivity.findViewById(R.id.rbDelivery));
            ((EditText) mActivity.findViewById(R.id.etAddress)).setText(address);
        }
        // Both branches confirm with the OK button, searched in the dialog's window through
        // etAddress's root view. So etAddress must exist in that dialog for pick-up too.
        click(find(mActivity.findViewById(R.id.etAddress).getRootView(), mActivity.getString(android.R.string.ok)));
        AppHost.idle();
    }

    private void choosePayment(String name) {
        Spinner payment = mActivity.findViewById(R.id.take_away_payment_solution);
        // Every entry is checked, so the last one whose text equals name is selected. With no
        // match, the selection is left as it was.
        for (int i = 0; i < payment.getCount(); i++) {
            if (name.equals(String.valueOf(payment.getItemAtPosition(i)))) payment.setSelection(i);
        }
        AppHost.idle();
    }

    private void continueOrder() {
        click(mActivity.findViewById(R.id.button_continue));
        // A fixed 300 ms wait instead of a condition, because the outcome differs by step: a
        // toast, a dialog or a new screen.
        AppHost.waitFor(() -> false, 300);
    }

    // --- helpers

    /** The next activity the screen started for a result, of that class. */
    private Intent startedForResult(Class<? extends Activity> type) {
        // A one-slot array lets the lambda keep what it found across polls.
        Intent[] found = new Intent[1];
        assertTrue(AppHost.waitFor(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next;
            // Queued intents for other classes are taken off the queue and dropped while
            // searching.
            while (found[0] == null && (next = shadowOf(mActivity).getNextStartedActivityForResult()) != null) {
                if (next.intent.getComponent() != null && type.getName().equals(next.intent.getComponent().getClassName())) found[0] = next.intent;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    private Fragment processOrder() {
        return mActivity.getSupportFragmentManager().findFragmentByTag(TakeAwayProcessOrderFragment.TAG_FRAGMENT_PROCESS_ORDER);
    }

    private String shownMessage() {
        // Reads the latest framework AlertDialog and dismisses it, so the next continue's dialog
        // becomes the latest one.
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }

    /**
     * Reads the server's cart for take-away gadget 2 over HTTP and returns the line's quantity, or
     * 0 when the item has no line.
     */
    private int cartCount(long itemId) {
        JsonObject cart = new com.google.gson.JsonParser().parse(get("/api/v1/apps/x/take_away/2/cart")).getAsJsonObject();
        for (JsonElement line : cart.getAsJsonArray("items")) {
            if (line.getAsJsonObject().get("itemId").getAsLong() == itemId) return line.getAsJsonObject().get("quantity").getAsInt();
        }
        return 0;
    }

    private String get(String path) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(mServer.url() + path).openConnection();
            // Sends the same session token as the app, so the cart read is that session's cart.
            c.setRequestProperty("X-Session-Token", com.lannoren.appmakerstorenative.data.user_realm.SessionToken.getStaticToken());
            return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // Any IO failure fails the test.
            throw new AssertionError(e);
        }
    }

    /** The list drops taps within 500 ms of the last one. */
    private static void pause() {
        try {
            // 600 ms clears the 500 ms tap filter with a margin of 100 ms.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A finger on the product list at y moves by dy in four steps and lifts. */
    private void pull(float y, float dy) {
        RecyclerView products = mActivity.findViewById(R.id.rvProducts);
        long t = SystemClock.uptimeMillis();
        // Every event shares the down time t. For y = 600 and dy = -400, the moves go to 500, 400,
        // 300 and 200 at 10 ms steps, and the finger lifts at 200 at t + 50.
        products.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 4; i++) {
            products.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, y + dy * i / 4, 0));
        }
        products.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, y + dy, 0));
    }

    private void search(String query) {
        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        // The SearchView is the action view of the toolbar's search item. Submitting with true
        // fires the query listener.
        android.view.MenuItem item = toolbar.getMenu().findItem(R.id.search);
        ((SearchView) item.getActionView()).setQuery(query, true);
    }

    private String text(int resId) {
        return mActivity.getString(resId);
    }

    private String textOf(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void tap(String text) {
        // Waits for the text first, so a tap never lands on a screen that hasn't loaded. idle then
        // lets the tap's effects run.
        waitForText(text);
        click(find(text));
        AppHost.idle();
    }

    private void waitForText(String text) {
        waitForText(text, false);
    }

    private void waitForText(String text, boolean prefix) {
        // On timeout, the error lists every shown text, each after " | ", to show what the screen
        // held.
        if (!AppHost.waitFor(() -> find(mActivity.getWindow().getDecorView(), text, prefix) != null)) {
            StringBuilder shown = new StringBuilder();
            texts(mActivity.getWindow().getDecorView(), shown);
            throw new AssertionError("no " + text + " in:" + shown);
        }
    }

    private View rowOf(String name) {
        // Climbs to the direct child of the RecyclerView, which is the row itself. name must be
        // shown.
        View title = find(name);
        View row = title;
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    private View find(String text) {
        return find(mActivity.getWindow().getDecorView(), text);
    }

    private static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View root, String text) {
        return find(root, text, false);
    }

    /**
     * prefix switches from whole-text equality to startsWith. Hidden subtrees are skipped, and
     * view must be non-null.
     */
    private static View find(View view, String text, boolean prefix) {
        if (!view.isShown()) return null;
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (prefix ? shown.startsWith(text) : shown.equals(text)) return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Collects the texts in the same depth-first order that find searches them, skipping hidden
     * views.
     */
    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) out.append(" | ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Clicks the view, or the row it sits in. */
    private static void click(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        // Stops at the top View when nothing on the way is clickable. idle then runs the looper so
        // the click's effects settle before the caller goes on.
        view.performClick();
        AppHost.idle();
    }
}
