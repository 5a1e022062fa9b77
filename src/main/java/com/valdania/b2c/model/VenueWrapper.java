/*
 * Holds one venue's data for the client: its base and full transfer objects, its menu with a
 * MenuWrapper, and the code book lists used to turn codes into display entries. Setters record
 * load times that isVenueOutdated and isMenuOutdated compare with the clock, and setVenueTOInvalid
 * forces the next venue check to report stale. The venue id given at construction is replaced by
 * the base object's id whenever one is set. Code lookups sort a copy of a list and binary-search
 * it by code.
 */
package com.valdania.b2c.model;

import com.valdania.b2c.model.menu.MenuWrapper;
import com.valdania.to.client.v01.CodeBookListTO;
import com.valdania.to.client.v01.CodeBookTO;
import com.valdania.to.client.v01.OrderStateCodeBookTO;
import com.valdania.to.menu.v01.MenuTO;
import com.valdania.to.operator.v01.CheckInTypeTO;
import com.valdania.to.operator.v01.VenueAllowedCheckInTypeTO;
import com.valdania.to.operator.v01.VenueAllowedOrderStateTO;
import com.valdania.to.operator.v01.VenueBaseTO;
import com.valdania.to.operator.v01.VenueTO;
import com.valdania.to.order.v01.OrderStateTypeTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class VenueWrapper {

    private Long mVenueId;
    private String mLanguageCode = "EN";
    private transient VenueTO mVenueTO;
    private VenueBaseTO mVenueBaseTO;
    private transient MenuTO mMenuTO;
    private transient MenuWrapper mMenuWrapper;
    private CodeBookListTO mCodeBookList;
    /**
     * Milliseconds since the epoch of the last setVenueTO; zero means never loaded or invalidated,
     * which makes isVenueOutdated return true.
     */
    private long mVenueDateLoaded;
    private long mMenuDateLoaded;


    private static final int CACHED_VENUE_HOURS = 1;

    public VenueWrapper(Long idVenue) {
        mVenueId = idVenue;
    }


    public MenuTO getMenuTO() {
        return mMenuTO;
    }

    /**
     * The first call builds the MenuWrapper with the current venue id, taken from the base object
     * when one is set; later calls hand the menu to the existing wrapper, so callers of
     * getMenuWrapper keep the same instance.
     */
    public void setMenuTO(MenuTO mMenuTO) {
        this.mMenuTO = mMenuTO;
        if (mMenuWrapper == null) {
            if (mVenueBaseTO != null) mVenueId = mVenueBaseTO.getId();
            mMenuWrapper = new MenuWrapper(mMenuTO, mVenueId);
        } else mMenuWrapper.setMenu(mMenuTO);
        mMenuDateLoaded = System.currentTimeMillis();
    }

    public VenueTO getVenueTO() {
        return mVenueTO;
    }

    public void setVenueTO(VenueTO mVenueTO) {
        // Drop spot list check-in when the venue has no coordinates
        if (mVenueTO != null && mVenueTO.getVenueAllowedCheckInTypes() != null &&
                ((mVenueTO.getLongitude() == null) || (mVenueTO.getLatitude() == null))) {
            // Removal goes through the iterator, so the caller's own check-in list is changed in
            // place without a ConcurrentModificationException.
            Iterator<VenueAllowedCheckInTypeTO> it = mVenueTO.getVenueAllowedCheckInTypes().iterator();
            while (it.hasNext()) {
                VenueAllowedCheckInTypeTO v = it.next();
                if (v.getCheckInTypeTO().equals(CheckInTypeTO.SPOT_LIST)) {
                    it.remove();
                }
            }
        }
        this.mVenueTO = mVenueTO;
        mVenueDateLoaded = System.currentTimeMillis();
        if (mVenueBaseTO != null) mVenueId = mVenueBaseTO.getId();

    }


    public boolean isFastFoodType() {
        // True only when the base object lists exactly one allowed check-in type and that type is
        // AUTOMATIC; a null base object or list gives false.
        return (mVenueBaseTO != null) && (mVenueBaseTO.getVenueAllowedCheckInTypes() != null) &&
                (mVenueBaseTO.getVenueAllowedCheckInTypes().size() == 1) &&
                mVenueBaseTO.getVenueAllowedCheckInTypes().iterator().next()
                        .getCheckInTypeTO().equals(CheckInTypeTO.AUTOMATIC);
    }

    public void setVenueTOInvalid() {
        // With the load time at zero, the next isVenueOutdated call compares the clock with 60,000
        // ms and returns true.
        mVenueDateLoaded = 0;
    }

    public VenueBaseTO getVenueBaseTO() {
        return mVenueBaseTO;
    }

    public void setVenueBaseTO(VenueBaseTO mVenueBaseTO) {
        // Drop spot list check-in when the venue has no coordinates
        if (mVenueBaseTO != null && mVenueBaseTO.getVenueAllowedCheckInTypes() != null &&
                ((mVenueBaseTO.getLongitude() == null) || mVenueBaseTO.getLatitude() == null)) {
            Iterator<VenueAllowedCheckInTypeTO> it = mVenueBaseTO.getVenueAllowedCheckInTypes().iterator();
            while (it.hasNext()) {
                VenueAllowedCheckInTypeTO v = it.next();
                if (v.getCheckInTypeTO().equals(CheckInTypeTO.SPOT_LIST)) {
                    it.remove();
                }
            }
        }
        this.mVenueBaseTO = mVenueBaseTO;
        if (this.mVenueBaseTO != null) mVenueId = this.mVenueBaseTO.getId();
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public void setLanguageCode(String mLanguageCode) {
        this.mLanguageCode = mLanguageCode;
    }


    public void setCodeBooks(CodeBookListTO codeBooks) {
        mCodeBookList = codeBooks;
    }

    /**
     * getCodeBook builds the same placeholder, so an unmatched code yields code and name equal to
     * the request whether or not code books are loaded; the other lookup helpers work the same
     * way.
     */
    public CodeBookTO getCurrency(String code) {
        CodeBookTO cb = new CodeBookTO();
        cb.setCode(code == null ? "" : code);
        cb.setName(code == null ? "" : code);
        if (mCodeBookList != null) {
            cb = getCodeBook(mCodeBookList.getCurrencyType(), code);
        }
        return cb;
    }

    public CodeBookTO getMeasureUnit(String code) {
        CodeBookTO cb = new CodeBookTO();
        cb.setCode(code == null ? "" : code);
        cb.setName(code == null ? "" : code);
        if (mCodeBookList != null) {
            cb = getCodeBook(mCodeBookList.getMeasureUnitType(), code);
        }
        return cb;
    }

    public CodeBookTO getAction(String code) {
        CodeBookTO cb = new CodeBookTO();
        cb.setCode(code == null ? "" : code);
        cb.setName(code == null ? "" : code);
        if (mCodeBookList != null) {
            cb = getCodeBook(mCodeBookList.getActionType(), code);
        }
        return cb;
    }

    public CodeBookTO getLanguage(String code) {
        CodeBookTO cb = new CodeBookTO();
        cb.setCode(code == null ? "" : code);
        cb.setName(code == null ? "" : code);
        if (mCodeBookList != null) {
            cb = getCodeBook(mCodeBookList.getLanguages(), code);
        }
        return cb;
    }

    public boolean isVenueOutdated() {
        long currentTime = System.currentTimeMillis();
        // 1000 * 60 is 60,000 ms, so the venue counts as stale one minute after the last
        // setVenueTO, and a venue never loaded is always stale.
        return currentTime > mVenueDateLoaded + 1000 * 60;
    }

    public boolean isMenuOutdated() {
        long currentTime = System.currentTimeMillis();
        return currentTime > mMenuDateLoaded + 1000 * 60 * 5;
    }

    public CodeBookListTO getCodeBooks() {
        return mCodeBookList;
    }

    public MenuWrapper getMenuWrapper() {
        // Built with no menu when read before setMenuTO; setMenuTO then passes its menu to this
        // same instance.
        if (mMenuWrapper == null) {
            mMenuWrapper = new MenuWrapper(null, mVenueId);
        }
        return mMenuWrapper;
    }

    public CodeBookTO getCheckInType(String code) {
        CodeBookTO cb = new CodeBookTO();
        cb.setCode(code == null ? "" : code);
        cb.setName(code == null ? "" : code);
        if (mCodeBookList != null) {
            cb = getCodeBook(mCodeBookList.getCheckInType(), code);
        }
        return cb;
    }

    /**
     * A null code is searched as an empty string. The list is copied and sorted by code first
     * because binarySearch needs sorted input; e.g. "EUR" in [USD, EUR] sorts to [EUR, USD] and
     * returns the EUR entry, while "GBP" returns a placeholder with code and name "GBP".
     */
    public CodeBookTO getCodeBook(Collection<CodeBookTO> codeBooks, String code) {
        CodeBookTO codeBook = new CodeBookTO();
        codeBook.setCode(code == null ? "" : code);
        codeBook.setName(code == null ? "" : code);
        if (codeBooks != null) {
            List<CodeBookTO> al = new ArrayList<CodeBookTO>(codeBooks);
            Collections.sort(al, new CodeBookComparator());
            int index = Collections.binarySearch(al, codeBook, new CodeBookComparator());
            if (index >= 0 && index < al.size()) codeBook = al.get(index);
        }
        return codeBook;
    }


    public long getVenueDateLoaded() {
        return mVenueDateLoaded;
    }

    /**
     * Resolves each allowed order state of the full venue through getState, dropping unresolved
     * ones, sorts them by sequence number and tests whether the entry at position 1 has the enum's
     * name. For sequence numbers 1, 2, 3 with codes A, B, C, only B's name gives true. Gives false
     * with no full venue object or fewer than two resolved states.
     */
    public boolean isSecondState(OrderStateTypeTO orderStateTypeTO) {
        boolean isSecondState = false;
        String code = orderStateTypeTO.name();
        if (mVenueTO != null) {
            ArrayList<OrderStateCodeBookTO> statesCodes = new ArrayList<OrderStateCodeBookTO>();
            for (VenueAllowedOrderStateTO s : mVenueTO.getAllowedOrderStates()) {
                OrderStateCodeBookTO codeBookTO = getState(s.getCode());
                if (codeBookTO != null) statesCodes.add(codeBookTO);
            }
            Collections.sort(statesCodes, new Comparator<OrderStateCodeBookTO>() {
                @Override
                public int compare(OrderStateCodeBookTO p1, OrderStateCodeBookTO p2) {
                    return p1.getSequenceNumber().compareTo(p2.getSequenceNumber());
                }
            });
            if (statesCodes.size() >= 2 && statesCodes.get(1).getCode().contentEquals(code)) {
                isSecondState = true;
            }
        }
        return isSecondState;
    }

    /**
     * Unlike the other lookups, returns null rather than a placeholder when code books are not
     * loaded or the code is absent; the bound check uses the source list's size, which equals the
     * sorted copy's.
     */
    public OrderStateCodeBookTO getState(String code) {
        OrderStateCodeBookTO cb = new OrderStateCodeBookTO();
        cb.setCode(code != null ? code : "");
        cb.setName(code == null ? "" : code);
        if (mCodeBookList != null) {
            ArrayList<OrderStateCodeBookTO> al = new ArrayList<OrderStateCodeBookTO>(mCodeBookList.getOrderStateType());
            Collections.sort(al, new CodeBookComparator());
            int index = Collections.binarySearch(al, cb, new CodeBookComparator());

            return index >= 0 && index < mCodeBookList.getOrderStateType().size() ? al.get(index) : null;
        }
        return null;
    }

}
