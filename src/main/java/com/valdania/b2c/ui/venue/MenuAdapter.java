/*
 * Fills a ListView with a venue's menu as one flat list of rows, where each row is a category or
 * an orderable item drawn with its own layout. The constructor seeds mItems with the active
 * top-level categories. getItems and getExpandedCategories hand out the live list and set, which
 * other code can change before the list is redrawn. Each item row reads its cart count from the
 * content provider as it is bound. When the user is checked in at this venue, the plus and minus
 * buttons change that count in the row, update the stored order through ContentProviderHelper and
 * report the result to the activity's onItemsChanged. Tapping an item row opens
 * MenuItemDetailActivity with the item serialized as JSON.
 */
package com.valdania.b2c.ui.venue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.database.ContentProviderHelper;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.widget.PriceContainer;
import com.valdania.b2c.utils.AndroidUtils;
import com.valdania.b2c.utils.FirebaseConstants;
import com.valdania.b2c.utils.TextViewUtils;
import com.valdania.to.client.v01.CodeBookTO;
import com.valdania.to.menu.v01.MenuCategoryTO;
import com.valdania.to.menu.v01.MenuItemTO;
import com.valdania.to.menu.v01.MenuTO;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.TreeSet;

public class MenuAdapter extends BaseAdapter {

    /**
     * View type codes returned by getItemViewType; ListView expects them to lie in the range 0 to
     * getViewTypeCount() - 1, so any new type must also raise that count.
     */
    private final static int TYPE_CATEGORY = 0;
    private final static int TYPE_ITEM = 1;

    /**
     * Rows in display order; each row's level sets its left indent in getView.
     */
    private ArrayList<MenuAdapterItem> mItems = new ArrayList<>();
    private VenueActivity mActivity;
    /**
     * Supplies the venue's code-book names for measure units and currencies, and its venue object
     * is one of the conditions for showing the order buttons.
     */
    private VenueWrapper mWrapper;
    private ListView mList;

    /**
     * Ids of categories drawn as expanded; getView only reads it to pick the arrow icon and the
     * name color.
     */
    private TreeSet<Long> mExpandedCategories = new TreeSet<>();

    public MenuAdapter(VenueActivity activity, MenuTO menu, ListView list) {
        mActivity = activity;
        mList = list;
        // A missing venueId extra yields 0; when the cache holds no wrapper for the id a new one
        // is built, so mWrapper is never null afterwards.
        Long venueId = mActivity.getIntent().getLongExtra("venueId", 0);
        VenueWrapper wrapper = VenuesCache.getInstance().getCachedValues().get(venueId);
        mWrapper = wrapper == null? new VenueWrapper(venueId) : wrapper;

        // only active top-level categories are listed initially
        for ( MenuCategoryTO categoryTO : menu.getMenuCategories() ) {
            // Inactive categories are left out; each top-level row starts at level 0 with its own
            // name as its path.
            if ( categoryTO.getActive() )
                mItems.add(new MenuAdapterItem(categoryTO, 0, categoryTO.getName()));
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public MenuAdapterItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The Long id is unboxed to long here, so every row must carry a non-null id.
        return mItems.get(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a MenuCategoryTO is treated as an item row.
        return mItems.get(position).getMenuItem() instanceof MenuCategoryTO? TYPE_CATEGORY : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);


        // A recycled view comes from the same type's pool, so it already has the right layout, but
        // it keeps the previous row's texts, visibilities and listeners; each branch below
        // therefore sets them all again.
        if ( convertView == null ) {
            convertView = LayoutInflater.from(mActivity).inflate(type == TYPE_CATEGORY? R.layout.menu_category : R.layout.menu_item, parent, false);
            convertView.setClickable(true);
        }

        MenuAdapterItem item = mItems.get(position);

        int padding = (int) mActivity.getResources().getDimension(R.dimen.level_padding);
        int paddingTv = (int) mActivity.getResources().getDimension(R.dimen.text_view);
        // The indent grows with nesting depth; for example, with a level_padding of 16px and a
        // border_padding of 8px, a level 2 row gets 2 * 16 + 8 = 40px of left padding.
        int levelPadding = item.getLevel() * padding + mActivity.getResources().getDimensionPixelSize(R.dimen.border_padding);
        switch (type) {
            case TYPE_CATEGORY :
                MenuCategoryTO categoryTO = (MenuCategoryTO) item.getMenuItem();
                convertView.setPadding(levelPadding, paddingTv, paddingTv, paddingTv);
                convertView.setOnClickListener(new OnCategoryClickListener(item, item.getLevel(), this));
                ((TextView) convertView.findViewById(R.id.menu_category_name)).setText(categoryTO.getName());
                ((TextView) convertView.findViewById(R.id.menu_category_description)).setText(categoryTO.getDescription());
                int color = AndroidUtils.fetchAccentColor(mActivity);
                // Expanded categories get the expanded arrow and an accent-colored name; all
                // others get the plain arrow and a black name.
                int arrowId = mExpandedCategories.contains(categoryTO.getId())? R.drawable.ic_category_expanded : R.drawable.ic_category;
                Drawable tinted = AndroidUtils.getTintedDrawable(mActivity.getResources(), arrowId, color);
                ((ImageView) convertView.findViewById(R.id.menu_category_expanded_indicator)).setImageDrawable(tinted);
                ((TextView) convertView.findViewById(R.id.menu_category_name)).setTextColor(mExpandedCategories.contains(categoryTO.getId())? AndroidUtils.fetchAccentColor(mActivity) : mActivity.getResources().getColor(android.R.color.black));
                break;

            case TYPE_ITEM:
                MenuItemTO menuItemTO = (MenuItemTO) item.getMenuItem();
                convertView.findViewById(R.id.menu_item_root).setPadding(levelPadding, paddingTv, paddingTv, paddingTv);
                final TextView cntTv = (TextView) convertView.findViewById(R.id.menu_item_cnt);
                final View decBtn = convertView.findViewById(R.id.menu_item_dec_btn);
                final PriceContainer priceContainer = (PriceContainer) convertView.findViewById(R.id.price_container);
                final TextView itemNameTV = (TextView) convertView.findViewById(R.id.menu_item_name);
                itemNameTV.setText(menuItemTO.getName());

                String desc = menuItemTO.getShortDescription();
                // The description view is made visible or hidden on every bind, because a recycled
                // row may carry the previous row's visibility.
                if ( desc != null && !desc.contentEquals("") ) {
                    ((TextView) convertView.findViewById(R.id.menu_item_desc)).setText(desc);
                    convertView.findViewById(R.id.menu_item_desc).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.menu_item_desc).setVisibility(View.GONE);
                }

                DecimalFormat df = TextViewUtils.getDecimalFormatForPrice();
                BigDecimal amount = menuItemTO.getAmount();
                // The amount is shown only when it is positive; a null, zero or negative amount
                // hides the view.
                if ( amount != null && amount.doubleValue() > 0 ) {
                    String amountStr = df.format(amount) + " ";
                    CodeBookTO code = mWrapper.getMeasureUnit(menuItemTO.getMeasureUnits());
                    // If the venue's code book has no entry for the unit code, the raw code is
                    // shown instead.
                    amountStr += code == null? menuItemTO.getMeasureUnits() : code.getName();
                    final TextView itemAmountTV = (TextView) convertView.findViewById(R.id.menu_item_amount);
                    itemAmountTV.setText(amountStr);
                    itemAmountTV.setVisibility(View.VISIBLE);
                    // The name text gets the filler characters computed from the amount string and
                    // both views, and is then re-parsed through Html.fromHtml.
                    String whiteChars = TextViewUtils.getWhiteCharsForText(amountStr, itemAmountTV, itemNameTV);
                    itemNameTV.setText(Html.fromHtml(itemNameTV.getText() + whiteChars));
                    // place the amount below the name when the name is ellipsized, otherwise align it with the name's bottom
                    itemNameTV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself on its first call, so the placement
                            // below runs once per bind, after layout.
                            itemNameTV.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            int lines = itemNameTV.getLayout().getLineCount();
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemAmountTV.getLayoutParams();
                            // A positive ellipsis count on the last line means the name was cut
                            // off.
                            if ( itemNameTV.getLayout().getEllipsisCount(lines - 1) > 0  ) {
                                params.addRule(RelativeLayout.BELOW, itemNameTV.getId());
                                // Passing 0 clears a rule, so only one of BELOW and ALIGN_BOTTOM
                                // is ever active.
                                params.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                            } else {
                                params.addRule(RelativeLayout.BELOW, 0);
                                params.addRule(RelativeLayout.ALIGN_BOTTOM, itemNameTV.getId());
                            }

                            itemAmountTV.setLayoutParams(params);
                        }
                    });
                    // Applies the same placement at once for views that have already been laid
                    // out; before the first layout getLayout() returns null, the resulting
                    // exception is swallowed and the listener above does the work instead.
                    try {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemAmountTV.getLayoutParams();
                        int lines = itemNameTV.getLayout().getLineCount();
                        if ( itemNameTV.getLayout().getEllipsisCount(lines - 1) > 0 ) {
                            params.addRule(RelativeLayout.BELOW, itemNameTV.getId());
                            params.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                        } else {
                            params.addRule(RelativeLayout.BELOW, 0);
                            params.addRule(RelativeLayout.ALIGN_BOTTOM, itemNameTV.getId());
                        }

                        itemAmountTV.setLayoutParams(params);
                    } catch ( Exception e ) {}
                } else {
                    convertView.findViewById(R.id.menu_item_amount).setVisibility(View.GONE);
                }

                String price = df.format(menuItemTO.getPrice()) +" ";
                CodeBookTO codeBookPrice = mWrapper.getCurrency(menuItemTO.getCurrency());
                // The currency falls back to the raw code when the code book has no entry for it.
                price += codeBookPrice == null? menuItemTO.getCurrency() : codeBookPrice.getName();
                priceContainer.getPriceField().setText(price);

                final Long venueId = mActivity.getIntent().getLongExtra("venueId", 0);

                final View isInCart = convertView.findViewById(R.id.menu_item_is_in_cart);

                // The order buttons appear only when there is a checked-in session for this same
                // venue, the wrapper holds a venue object and the checked-in venue has active
                // actions.
                final boolean isCheckedIn = VenuesCache.getInstance().isCheckedIn()
                        && VenuesCache.getInstance().getSession().getVenueId().equals(venueId)
                        && mWrapper.getVenueTO() != null
                        && VenuesCache.getInstance().isCheckedVenueActiveActions();
                // Counts the stored order rows whose name column holds this venue id and whose
                // item_id is this menu item; the query runs again on every bind.
                Cursor c = mActivity.getContentResolver().query(ContentProviderDb.CONTENT_URI_ITEMS, new String[]{"count(*)"}, "name=" + venueId +" AND item_id=" + menuItemTO.getId(), null, null);
                if ( c != null ) {
                    // The count label is hidden first and shown again below only when the count is
                    // positive; a null cursor leaves the row's previous state untouched.
                    convertView.findViewById(R.id.menu_item_cnt).setVisibility(View.INVISIBLE);
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        int cnt = c.getInt(0);
                        if (cnt > 0) {
                            isInCart.setVisibility(View.VISIBLE);
                            priceContainer.getPriceTotalField().setVisibility(View.VISIBLE);
                            cntTv.setVisibility(View.VISIBLE);
                            // The row total is price times count; for example, a price of 2.50
                            // with 3 in the cart shows " = 7.50" followed by the currency name.
                            String priceTotal = df.format(menuItemTO.getPrice().multiply(new BigDecimal(cnt))) + " ";
                            priceTotal += codeBookPrice == null ? menuItemTO.getCurrency() : codeBookPrice.getName();
                            priceContainer.getPriceTotalField().setText(" = " + priceTotal);
                        } else {
                            isInCart.setVisibility(View.INVISIBLE);
                            priceContainer.getPriceTotalField().setVisibility(View.GONE);
                            cntTv.setVisibility(View.INVISIBLE);
                        }
                        convertView.findViewById(R.id.menu_item_dec_btn).setEnabled(cnt > 0);
                        cntTv.setText(String.valueOf(cnt) + "x");
                        // The count is stored on the view as a tag so the click handlers can
                        // change it without querying again.
                        cntTv.setTag(R.id.items_cnt, cnt);
                    }
                    c.close();
                }

                if ( isCheckedIn ) {
                    decBtn.setVisibility(View.VISIBLE);
                    decBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Decrements the tagged count, redraws the total, badge and label to
                            // match, then removes one order item and passes the helper's result to
                            // the activity.
                            Integer cnt = (Integer) cntTv.getTag(R.id.items_cnt);
                            cnt = cnt - 1;
                            cntTv.setTag(R.id.items_cnt, cnt);
                            if (cnt > 0) {
                                priceContainer.getPriceTotalField().setVisibility(View.VISIBLE);
                                isInCart.findViewById(R.id.menu_item_is_in_cart).setVisibility(View.VISIBLE);
                                cntTv.setVisibility(View.VISIBLE);
                                DecimalFormat df = TextViewUtils.getDecimalFormatForPrice();
                                String priceTotal = df.format(menuItemTO.getPrice().multiply(new BigDecimal(cnt))) + " ";
                                priceTotal += codeBookPrice == null ? menuItemTO.getCurrency() : codeBookPrice.getName();
                                priceContainer.getPriceTotalField().setText(" = " + priceTotal);
                            } else {
                                priceContainer.getPriceTotalField().setVisibility(View.GONE);
                                isInCart.setVisibility(View.INVISIBLE);
                                cntTv.setVisibility(View.INVISIBLE);
                            }
                            // The button is disabled once the count reaches 0, so the user cannot
                            // step below zero.
                            v.setEnabled(cnt > 0);
                            cntTv.setText(cnt + "x");
                            mActivity.onItemsChanged(ContentProviderHelper.getInstance().removeOrderItem(menuItemTO.getId()));
                        }
                    });
                } else {
                    decBtn.setVisibility(View.GONE);
                }
                View incBtn = convertView.findViewById(R.id.menu_item_inc_btn);
                if ( isCheckedIn ) {
                    incBtn.setVisibility(View.VISIBLE);
                    incBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Increments the tagged count; because the count is now at least 1,
                            // the total, badge and label are always shown and the minus button is
                            // enabled.
                            Integer cnt = (Integer) cntTv.getTag(R.id.items_cnt);
                            cnt = cnt + 1;
                            cntTv.setTag(R.id.items_cnt, cnt);
                            priceContainer.getPriceTotalField().setVisibility(View.VISIBLE);
                            cntTv.setVisibility(View.VISIBLE);
                            isInCart.setVisibility(View.VISIBLE);
                            DecimalFormat df = TextViewUtils.getDecimalFormatForPrice();
                            String priceTotal = df.format(menuItemTO.getPrice().multiply(new BigDecimal(cnt))) + " ";
                            priceTotal += codeBookPrice == null ? menuItemTO.getCurrency() : codeBookPrice.getName();
                            priceContainer.getPriceTotalField().setText(" = " + priceTotal);
                            decBtn.setEnabled(true);
                            cntTv.setText(cnt + "x");
                            // Adds one order item for the venue id read from the intent at click
                            // time, and passes the helper's result to the activity.
                            mActivity.onItemsChanged(ContentProviderHelper.getInstance().addOrderItem(mActivity.getIntent().getLongExtra("venueId", 0), menuItemTO.getId()));

                            FirebaseAnalytics firebaseAnalytics = ValdaniaApplication.getInstance().getFirebaseAnalytics();
                            Bundle map = new Bundle();
                            // The add-item event is logged with an empty parameter bundle.
                            firebaseAnalytics.logEvent(FirebaseConstants.EVENT_ADD_ITEM_BTN, map);
                        }
                    });
                } else {
                    incBtn.setVisibility(View.GONE);
                }

                // The json, path and id extras become the detail fragment's arguments in
                // MenuItemDetailActivity.addFragment, and venueId is read there in onCreate.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mActivity, MenuItemDetailActivity.class);
                        i.putExtra("json", new Gson().toJson(menuItemTO));
                        i.putExtra("venueId", mActivity.getIntent().getLongExtra("venueId", 0));
                        i.putExtra("path", item.getPath());
                        i.putExtra("id", item.getId());
                        FirebaseAnalytics firebaseAnalytics = ValdaniaApplication.getInstance().getFirebaseAnalytics();
                        Bundle map = new Bundle();
                        map.putString("item_id", String.valueOf(menuItemTO.getId()));
                        map.putString("item_name", String.valueOf(menuItemTO.getName()));
                        // The venue id is sent under the item_category key.
                        map.putString("item_category", String.valueOf(venueId));
                        firebaseAnalytics.logEvent("view_item", map);
                        mActivity.startActivity(i);
                        mActivity.overridePendingTransition(R.anim.push_up_in, R.anim.zoom_out);
                    }
                });
                break;

            default:
                // Unreachable, since getItemViewType only ever returns TYPE_CATEGORY or TYPE_ITEM.
                convertView = null;
                break;
        }
        return convertView;
    }

    /**
     * Returns the live list, not a copy; callers that change it must call notifyDataSetChanged for
     * the ListView to redraw.
     */
    public ArrayList<MenuAdapterItem> getItems() {
        return mItems;
    }

    /**
     * Returns the live set that getView reads when it picks the category arrow and color.
     */
    public TreeSet<Long> getExpandedCategories() {
        return mExpandedCategories;
    }

    public ListView getList() {
        return mList;
    }
}
