// Stand-in for ZBar's Symbol, which is not served here: one code found by ImageScanner.
package net.sourceforge.zbar;

public class Symbol {

    /**
     * Names no symbol type; settings made with it apply to every type.
     */
    public static final int NONE = 0;

    private final String mData;

    Symbol(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }
}
