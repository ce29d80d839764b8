/*
 * Base screen for address lists that works in two modes. In checkout mode, a tapped row's
 * CheckoutOption is returned to the caller and the screen finishes. Otherwise a tap opens a popup
 * to edit the row, make it primary or delete it, and each choice is handed to the subclass.
 * Subclasses supply state restoration, list population, launching the detail screen, and the
 * primary, delete and menu-title hooks. When checkout mode is opened with an empty option list,
 * the add screen is launched automatically, once only, even across recreation.
 */
package com.oblelio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import butterknife.ButterKnife;

import com.oblelio.android.R;
import com.oblelio.android.utils.ListLoadingHelper;
import com.oblelio.android.utils.ScrollingViewHelper;
import com.oblelio.android.views.CustomListView;

public abstract class BaseAddressListActivity extends BaseObleLioActivity implements AdapterView.OnItemClickListener {

    protected static final int CODE_ADD = 100;
    protected static final int CODE_EDIT = 101;
    /**
     * This is the position sent with CODE_ADD, since adding targets no existing row.
     */
    protected static final int NOTHING_SELECTED = -1;

    private static final String KEY_SKIPPED_LIST = "skipped_list";
    protected static final String DELETE_CONFIRMATION_DIALOG = "deleteConfirmationDialog";

    protected ListLoadingHelper loadingHelper;

    protected boolean isCheckoutMode = false;
    protected boolean isSkipListMode = false;
    /**
     * Set once the add screen has been launched automatically, so that jump happens at most once
     * for this screen.
     */
    protected boolean didSkipList = false;

    boolean stateRestored;

    @Override
    public String getScreenType() {
        return isCheckoutMode ? getString(R.string.custom_dimen_type_checkout) : getString(R.string.custom_dimen_type_account);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_list, true, isTopLevel(), savedInstanceState);

        Intent intent = getIntent();

        if (intent != null) {
            isCheckoutMode = intent.getBooleanExtra("is_checkout_mode", false);
            isSkipListMode = intent.getBooleanExtra("is_option_list_empty", false);
        }

        // Saved state overrides the intent extras, so a recreated screen keeps the modes it last
        // saved.
        if (savedInstanceState != null) {
            isCheckoutMode = savedInstanceState.getBoolean("is_checkout_mode", false);
            isSkipListMode = savedInstanceState.getBoolean("is_option_list_empty", false);
            didSkipList = savedInstanceState.getBoolean(KEY_SKIPPED_LIST, false);
        }

        // all subclasses get unique state to restore first
        restoreSavedInstanceState(savedInstanceState);

        CustomListView list = (CustomListView)findViewById(R.id.list_view_base);
        list.setOnItemClickListener(this);

        loadingHelper = new ListLoadingHelper(list, findViewById(R.id.empty));
        loadingHelper.startLoading();

        // The list is filled only after subclass state is restored and the loading indicator is
        // showing.
        populateList();

        // Example: opened from checkout with is_option_list_empty true, the first onCreate
        // launches the add screen and sets didSkipList. After a rotation, didSkipList is restored
        // as true, so the add screen is not launched again.
        if (isCheckoutMode && isSkipListMode && !didSkipList) {
            launchDetailActivity();
            didSkipList = true;
        }

        toggleGoogleWalletBranding(getIntent(), isCheckoutMode);

        // The following line triggers the initialization of
        // ButterKnife.
        ButterKnife.inject(this);
    }

    // Abstract methods
    // -------------------------------------------------------------------------

    /**
     * Restore unique instance state specific to this screen at the start of
     * onCreate.
     *
     * @param savedInstanceState Bundle given to onCreate
     */
    protected abstract void restoreSavedInstanceState(Bundle savedInstanceState);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

        if (isCheckoutMode) {
            // In checkout mode the adapter's items must be CheckoutOption objects for this cast to
            // succeed.
            CheckoutActivity.CheckoutOption checkoutOption = (CheckoutActivity.CheckoutOption)parent.getItemAtPosition(position);
            selectItemForCheckout(checkoutOption);
        } else {
            Context context = ScrollingViewHelper.getOverScrollContext(this);
            PopupMenu pop = new PopupMenu(context, view.findViewById(R.id.item));
            pop.inflate(R.menu.address_popup);
            // The first popup item shows only on ShippingInfoActivity and the second only for rows
            // that are not primary. Both lines depend on the item order in address_popup.
            pop.getMenu().getItem(0).setVisible(this instanceof ShippingInfoActivity);
            pop.getMenu().getItem(1).setVisible(!isPrimary(position));
            pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.address_edit:
                            BaseAddressListActivity.this.startActivityForResult(CODE_EDIT, position);
                            break;
                        case R.id.address_make_primary:
                            BaseAddressListActivity.this.makePrimary(position);
                            break;
                        case R.id.address_delete:
                            BaseAddressListActivity.this.delete(position);
                            break;
                    }
                    // Returning false reports that the menu click was not consumed.
                    return false;
                }
            });
            pop.show();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These are the same keys onCreate reads back, so all three flags survive recreation.
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_checkout_mode", isCheckoutMode);
        outState.putBoolean("is_option_list_empty", isSkipListMode);
        outState.putBoolean(KEY_SKIPPED_LIST, didSkipList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_address_list, menu);
        // The first menu item's title comes from the subclass, so each list labels its own action.
        menu.getItem(0).setTitle(getMenuItemTitleResId());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The add action opens the detail screen with CODE_ADD and no selected position. The call
        // still goes on to the superclass.
        if (item.getItemId() == R.id.menu_item_add) {
            launchDetailActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    private void launchDetailActivity() {
        startActivityForResult(CODE_ADD, NOTHING_SELECTED);
    }

    // Abstract methods
    // -------------------------------------------------------------------------
    /**
     * Populates this screen's list.
     */
    protected abstract void populateList();

    /**
     * The subclass launches the add or edit screen with the given request code. The position is
     * NOTHING_SELECTED for CODE_ADD and the tapped row for CODE_EDIT.
     */
    protected abstract void startActivityForResult(int addCode, int position);

    protected abstract void makePrimary(int position);

    /**
     * @param position int index of the item
     * @return whether this is the primary address
     */
    protected abstract boolean isPrimary(int position);

    protected abstract int getMenuItemTitleResId();

    protected abstract void delete(int position);

    // Protected methods
    // -------------------------------------------------------------------------
    protected void selectItemForCheckout(CheckoutActivity.CheckoutOption selectedOption) {
        // The caller receives the chosen option in the "selected_option" extra of a RESULT_OK
        // result, and finishing here returns control to it.
        Intent dataIntent = new Intent().putExtra("selected_option", selectedOption);
        setResult(RESULT_OK, dataIntent);
        finish();
    }

}
