/*
 * Renders the cart as a list: one row per order group from the adapter's cursor, then a "new
 * group" row and a footer row, both views supplied by the caller. For each group row, getView
 * queries the items content URI for that group, folds repeated item_id rows into CartAdapterItem
 * counts, and fills one cart_item child per distinct item through createMenuItemView, which takes
 * menu data, unit names and currency names from the venue's cached VenueWrapper. The increment and
 * decrement buttons appear only when the venue is checked in with active actions; they update the
 * row in place, write through ContentProviderHelper and fire the registered callback.
 * notifyDataSetChanged also switches the footer between its full and empty states.
 */
package com.valdania.b2c.ui.venue;

import android.app.Activity;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.database.ContentProviderHelper;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.widget.CartListView;
import com.valdania.b2c.ui.widget.PriceContainer;
import com.valdania.b2c.utils.TextViewUtils;
import com.valdania.to.client.v01.CodeBookTO;
import com.valdania.to.menu.v01.MenuItemTO;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;

public class CartAdapter extends BaseAdapter {

    /**
     * Cursor of order groups: its row count sets how many group rows come before the two fixed
     * rows, and its _id column gives each group's id.
     */
    private Cursor mCursor;
    private Long mVenueId;
    private AdapterDataChangedCallbacks mCallbacks;
    /**
     * The new-group and footer views are returned as they are for their positions, so the same
     * instances are shown on each bind.
     */
    private View mNewGroupView;
    private View mFooterView;
    private CartListView mList;
    private Activity mActivity;

    /**
     * View type codes; getViewTypeCount returns 4 to match them.
     */
    private static final int VIEW_CART_GROUP = 0;
    private static final int VIEW_BUTTONS = 1;
    private static final int VIEW_RECENT_ITEM = 2;
    private static final int VIEW_NEW_GROUP = 3;

    public CartAdapter(Long venueId, Activity activity, CartListView list, View footerView, View newGroupView) {
        // Runs before any field is set and calls only the super method, because the override of
        // notifyDataSetChanged reads mFooterView, which is still null here.
        menuLoaded();
        this.mActivity = activity;
        this.mVenueId = venueId;
        this.mList = list;
        this.mFooterView = footerView;
        this.mNewGroupView = newGroupView;
    }

    public void menuLoaded() {
        super.notifyDataSetChanged();
    }

    /**
     * A null cursor is ignored and the current one kept; otherwise the old cursor is closed before
     * it is replaced, so the adapter closes each cursor it is given. The override of
     * notifyDataSetChanged then refreshes the footer too.
     */
    public void swapCursor(Cursor cursor) {
        if (cursor != null) {
            if (this.mCursor != null) this.mCursor.close();
            this.mCursor = cursor;
        }
        notifyDataSetChanged();
    }

    /**
     * Columns for the items query in getView; of these, only item_id is read there.
     */
    static final String[] ITEMS_SUMMARY_PROJECTION = new String[] {
            "_id",
            "name",
            "item_id",
            "json",
            "group_id"
    };

    @Override
    public boolean hasStableIds() {
        // Ids come from the group cursor's _id, with -1 for the new-group row and 0 for the other
        // fixed rows, so they hold steady while the cursor is unchanged.
        return true;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup viewGroup) {
        final int viewType = getItemViewType(pos);

        switch (viewType) {
            case VIEW_CART_GROUP:
                if (convertView == null) {
                    LayoutInflater li = LayoutInflater.from(mActivity);
                    convertView = li.inflate(R.layout.group, viewGroup, false);
                }

                // The group's _id, which also filters the items query below.
                final Long groupId = getItemId(pos);
                int padding = mActivity.getResources().getDimensionPixelSize(R.dimen.cart_group_padding);
                // Only the first row gets full top padding; later rows use half, so with padding
                // 16 two neighbouring groups are spaced by 8 bottom plus 8 top.
                convertView.setPadding(padding, pos == 0
                        ? padding : padding / 2, padding, padding / 2);
                Cursor c = mActivity.getContentResolver().query(
                        ContentProviderDb.CONTENT_URI_ITEMS,
                        ITEMS_SUMMARY_PROJECTION,
                        "group_id=" + groupId,
                        null, null);
                if (c != null && c.getCount() > 0) {
                    // one entry per menu item, counting how many times it is in the group
                    final HashMap<Long, CartAdapterItem> menuItems = new HashMap<Long, CartAdapterItem>();
                    // Without a cached wrapper, a new one stands in, as in createMenuItemView.
                    VenueWrapper venueWrapper = VenuesCache.getInstance().getCachedValues().get(mVenueId);
                    if (venueWrapper == null) {
                        venueWrapper = new VenueWrapper(mVenueId);
                    }
                    c.moveToFirst();

                    while (!c.isAfterLast()) {
                        Long id = c.getLong(c.getColumnIndex("item_id"));
                        // Cursor rows with item_id 5, 5, 7 give two entries: 5 with count 2 and 7
                        // with count 1, since a new CartAdapterItem starts at 1.
                        if (menuItems.containsKey(id)) {
                            CartAdapterItem item = menuItems.get(id);
                            item.setCount(item.getCount() + 1);
                        } else {
                            CartAdapterItem item = new CartAdapterItem(
                                    venueWrapper.getMenuWrapper().getMenuItem(id));
                            menuItems.put(id, item);
                        }
                        c.moveToNext();
                    }

                    LinearLayout l = (LinearLayout) convertView.findViewById(R.id.cart_group);
                    l.setFocusable(false);
                    l.setDuplicateParentStateEnabled(false);
                    // A recycled view still holds the children of its previous group, so surplus
                    // children are removed or missing ones inflated until there is one per
                    // distinct item; for example 4 children and 2 items removes the children at
                    // indexes 2 and 3.
                    if (l.getChildCount() > menuItems.size() ) {
                        l.removeViews(menuItems.size(), l.getChildCount() - menuItems.size());
                    } else {
                        int i = l.getChildCount();
                        while (i < menuItems.size()) {
                            View.inflate(mActivity, R.layout.cart_item, l);
                            i++;
                        }
                    }

                    int i = 0;
                    // HashMap iteration order is unspecified, so items within a group may not
                    // appear in cursor order.
                    for (CartAdapterItem adapterItem: menuItems.values()) {
                        createMenuItemView(adapterItem, groupId, l.getChildAt(i));
                        i++;
                    }
                } else {
                    // A group without items keeps no rows from the group the view showed before.
                    ((LinearLayout) convertView.findViewById(R.id.cart_group)).removeAllViews();
                }
                // Closed on both branches, after the rows have been built.
                if (c != null) c.close();
                break;
            case VIEW_BUTTONS:
                // The fixed rows ignore convertView and always return the caller's views.
                return mFooterView;
            case VIEW_NEW_GROUP:
                return mNewGroupView;
        }

        return convertView;
    }

    /**
     * Fills one cart_item view and binds its buttons. The running count lives in the items_cnt tag
     * on the count TextView, so the click handlers can change it without rebinding the whole list.
     */
    private View createMenuItemView(final CartAdapterItem adapterItem, final Long groupId, View view) {
        final MenuItemTO menuItemTO = adapterItem.getMenuItem();

        final PriceContainer priceContainer = (PriceContainer) view.findViewById(R.id.price_container);
        final TextView cntTv = (TextView) view.findViewById(R.id.menu_item_cnt);
        final ImageView decBtn = (ImageView) view.findViewById(R.id.menu_item_dec_btn);
        final TextView itemNameTV = (TextView) view.findViewById(R.id.menu_item_name);
        itemNameTV.setText(menuItemTO.getName());

        String desc = menuItemTO.getShortDescription();
        if (desc != null && !desc.contentEquals("")) {
            ((TextView) view.findViewById(R.id.menu_item_desc)).setText(desc);
            view.findViewById(R.id.menu_item_desc).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.menu_item_desc).setVisibility(View.GONE);
        }

        VenueWrapper venueWrapper = VenuesCache.getInstance().getCachedValues().get(mVenueId);
        if (venueWrapper == null) {
            venueWrapper = new VenueWrapper(mVenueId);
        }
        DecimalFormat df = TextViewUtils.getDecimalFormatForPrice();

        BigDecimal itemAmount = menuItemTO.getAmount();
        // Amount is shown only when positive; the unit code is replaced by its codebook name when
        // the wrapper finds one, else shown raw.
        if (itemAmount != null && itemAmount.doubleValue() > 0) {
            String itemAmountStr = df.format(itemAmount) + " ";
            CodeBookTO measureUnitText = venueWrapper.getMeasureUnit(menuItemTO.getMeasureUnits());
            itemAmountStr += measureUnitText != null ? measureUnitText.getName() : menuItemTO.getMeasureUnits();
            TextView itemAmountTV = ((TextView) view.findViewById(R.id.menu_item_amount));
            itemAmountTV.setText(itemAmountStr);
            itemAmountTV.setVisibility(View.VISIBLE);

            // Pads the name with whitespace computed from the amount text and both views, then
            // sets the name through Html.fromHtml.
            String whiteSpaces = TextViewUtils.getWhiteCharsForText(itemAmountStr, itemAmountTV, itemNameTV);
            itemNameTV.setText(Html.fromHtml(itemNameTV.getText() + whiteSpaces));
        } else {
            view.findViewById(R.id.menu_item_amount).setVisibility(View.GONE);
        }

        // Looked up once and shared by the unit price, the total and both click handlers.
        CodeBookTO codeBookPrice = venueWrapper.getCurrency(menuItemTO.getCurrency());
        if (menuItemTO.getPrice() != null) {
            priceContainer.setVisibility(View.VISIBLE);
            String priceFormatted = df.format(menuItemTO.getPrice()) + " ";
            priceFormatted += codeBookPrice != null ? codeBookPrice.getName() : menuItemTO.getCurrency();
            priceContainer.getPriceField().setText(priceFormatted);
        } else {
            priceContainer.setVisibility(View.GONE);
        }
        cntTv.setText(String.valueOf(adapterItem.getCount()) + "x");
        cntTv.findViewById(R.id.menu_item_cnt).setVisibility(View.VISIBLE);
        // Seeds the tag that the click handlers read and change.
        cntTv.setTag(R.id.items_cnt, adapterItem.getCount());

        boolean isActive = VenuesCache.getInstance().isThisVenueCheckedIn(mVenueId) &&
                VenuesCache.getInstance().isCheckedVenueActiveActions();

        // At count 1 the decrement icon is a cross, since one more press takes the count to 0.
        decBtn.setImageResource(adapterItem.getCount() == 1 ? R.drawable.cross_btn : R.drawable.dec_btn);

        // The total is price times count: price 2.50 and count 3 shows " = " then 7.50 in the
        // price format, then the currency.
        if (adapterItem.getCount() > 0) {
            priceContainer.getPriceTotalField().setVisibility(View.VISIBLE);
            cntTv.setVisibility(View.VISIBLE);
            if (menuItemTO.getPrice() != null) {
                String priceFormatted = df.format(menuItemTO.getPrice()
                        .multiply(new BigDecimal(adapterItem.getCount()))) + " ";
                priceFormatted += codeBookPrice != null ? codeBookPrice.getName() : menuItemTO.getCurrency();
                priceContainer.getPriceTotalField().setText(" = " + priceFormatted);
            }

        } else {
            priceContainer.getPriceTotalField().setVisibility(View.GONE);
            cntTv.setVisibility(View.INVISIBLE);
        }

        final View incBtn = view.findViewById(R.id.menu_item_inc_btn);
        // Hidden on every bind because views are reused, so a row bound while the venue was active
        // does not keep a visible button afterwards.
        incBtn.setVisibility(View.INVISIBLE);
        if (isActive) {
            incBtn.setVisibility(View.VISIBLE);
            incBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the count from the tag rather than adapterItem, so repeated presses
                    // build on each other without a rebind; the new total is shown, then an order
                    // item is added for this venue, item and group and the callback fires.
                    Integer i = (Integer) cntTv.getTag(R.id.items_cnt);
                    i++;
                    cntTv.setTag(R.id.items_cnt, i);

                    if (i > 0) {
                        priceContainer.getPriceTotalField().setVisibility(View.VISIBLE);
                        cntTv.setVisibility(View.VISIBLE);
                        if (menuItemTO.getPrice() != null) {
                            DecimalFormat df = TextViewUtils.getDecimalFormatForPrice();
                            String priceFormatted = df.format(menuItemTO.getPrice()
                                            .multiply(new BigDecimal(i))) + " ";
                            priceFormatted += codeBookPrice != null ? codeBookPrice.getName() : menuItemTO.getCurrency();
                            priceContainer.getPriceTotalField().setText(" = " + priceFormatted);
                        }
                        decBtn.setImageResource(i == 1 ? R.drawable.cross_btn : R.drawable.dec_btn);
                    } else {
                        priceContainer.getPriceTotalField().setVisibility(View.GONE);
                        cntTv.setVisibility(View.INVISIBLE);
                    }

                    cntTv.setText(i + "x");

                    ContentProviderHelper.getInstance().addOrderItem(mVenueId, menuItemTO.getId(),
                            groupId);
                    if (mCallbacks != null) mCallbacks.onDataChanged();
                }
            });
        }

        decBtn.setVisibility(View.INVISIBLE);
        if (isActive) {
            decBtn.setVisibility(View.VISIBLE);
            decBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mirrors the increment: at 0 the total is hidden and the count made
                    // invisible, and one order item for this item and group is removed.
                    Integer i = (Integer) cntTv.getTag(R.id.items_cnt);
                    i--;
                    cntTv.setTag(R.id.items_cnt, i);

                    if (i > 0) {
                        priceContainer.getPriceTotalField().setVisibility(View.VISIBLE);
                        cntTv.setVisibility(View.VISIBLE);
                        if (menuItemTO.getPrice() != null) {
                            DecimalFormat df = TextViewUtils.getDecimalFormatForPrice();
                            String priceFormatted = df.format(menuItemTO.getPrice()
                                            .multiply(new BigDecimal(i))) + " ";
                            priceFormatted += codeBookPrice != null ? codeBookPrice.getName() : menuItemTO.getCurrency();
                            priceContainer.getPriceTotalField().setText(" = " + priceFormatted);
                        }
                        decBtn.setImageResource(i == 1 ? R.drawable.cross_btn : R.drawable.dec_btn);
                    } else {
                        priceContainer.getPriceTotalField().setVisibility(View.GONE);
                        cntTv.setVisibility(View.INVISIBLE);
                    }

                    cntTv.setText(i + "x");

                    ContentProviderHelper.getInstance().removeOrderItem(menuItemTO.getId(),
                            groupId, true);
                    if (mCallbacks != null) mCallbacks.onDataChanged();
                }
            });
        }

        // Tags the row view with the item id and transfer object, for code that reads the view
        // later.
        view.setTag(R.id.tag_menu_id, menuItemTO.getId());
        view.setTag(R.id.tag_menu_item, menuItemTO);
        return view;
    }

    // groups first, then the "new group" row, then the footer buttons
    @Override
    public int getItemViewType(int position) {
        // With 3 groups, positions 0–2 are groups, 3 is the new-group row and 4 the buttons.
        int ordersCnt = mCursor != null ? mCursor.getCount() : 0;
        int type = VIEW_CART_GROUP;
        if (position == ordersCnt) {
            type =  VIEW_NEW_GROUP;
        } else if (position == ordersCnt + 1) {
            type =  VIEW_BUTTONS;
        } else if (position > ordersCnt) {
            type =  VIEW_RECENT_ITEM;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public boolean isEmpty() {
        // Returns false so the adapter never reports itself empty: the two fixed rows are always
        // present.
        return false;
    }

    @Override
    public int getCount() {
        // Groups plus the new-group and footer rows; with no cursor, only those two.
        return mCursor != null ? mCursor.getCount() + 2 : 2;
    }

    @Override
    public Object getItem(int position) {
        // Rows are built from ids through getItemId, not from items.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Moves the shared mCursor to the requested position; -1 marks the new-group row and 0 the
        // footer and any position out of range.
        int ordersCnt = mCursor != null ? mCursor.getCount() : 0;
        long id = 0;
        if (position == ordersCnt) {
            id = -1;
        } else if (position < ordersCnt && mCursor != null && position >= 0) {
            mCursor.moveToPosition(position);
            id = mCursor.getLong(mCursor.getColumnIndex("_id"));
        }
        return id;
    }

    public void setCallbacks(AdapterDataChangedCallbacks callbacks) {
        this.mCallbacks = callbacks;
    }

    @Override
    public void notifyDataSetChanged() {
        // Needs mFooterView set, so it may only run after the constructor.
        super.notifyDataSetChanged();

        if (mCallbacks != null) {
            // The callback fires on every refresh as well as after each button press.
            mCallbacks.onDataChanged();
        }

        if (mCursor != null && mCursor.getCount() > 0) {
            mFooterView.findViewById(R.id.cart_footer_full).setVisibility(View.VISIBLE);
            mFooterView.findViewById(R.id.cart_footer_empty).setVisibility(View.GONE);

            VenuesCache venuesCache = VenuesCache.getInstance();
            // The send button is enabled and the message shown only when this venue is checked in
            // and its actions are active.
            boolean isActive = venuesCache.isThisVenueCheckedIn(mVenueId) && venuesCache.isCheckedVenueActiveActions();
            mFooterView.findViewById(R.id.send_order_btn).setEnabled(isActive);
            mFooterView.findViewById(R.id.message_text).setVisibility(isActive ? View.VISIBLE : View.GONE);
        } else {
            mFooterView.findViewById(R.id.cart_footer_full).setVisibility(View.GONE);
            mFooterView.findViewById(R.id.cart_footer_empty).setVisibility(View.VISIBLE);
            mFooterView.findViewById(R.id.send_order_btn).setEnabled(false);
            mFooterView.findViewById(R.id.message_text).setVisibility(View.GONE);
        }
    }

    public void setChangedGroup(Long groupId) {
        // groupId is not used; the whole list is refreshed.
        notifyDataSetChanged();
    }

    public interface AdapterDataChangedCallbacks {
        void onDataChanged();
    }
}
