// Stand-in for ZBar's Image, which is not served here: a camera frame handed to ImageScanner. The
// only format taken is "Y800": the data is read as greyscale, which the luma plane at the start of
// an NV21 preview frame is.
package net.sourceforge.zbar;

public class Image {

    final int mWidth;
    final int mHeight;
    byte[] mData;

    public Image(int width, int height, String format) {
        mWidth = width;
        mHeight = height;
    }

    public void setData(byte[] data) {
        mData = data;
    }
}
