// Stand-in for ZBar's Config, which is not served here: names of scanner settings.
package net.sourceforge.zbar;

public final class Config {

    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;

    private Config() {
    }
}
