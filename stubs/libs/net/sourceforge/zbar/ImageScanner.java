// Stand-in for ZBar's ImageScanner, which is not served here (ZBar is a native library). Decoding
// is handed on to ZXing core: the greyscale frame is binarised and read for a QR code.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {

    private final QRCodeReader mReader = new QRCodeReader();
    private SymbolSet mResults = new SymbolSet(new ArrayList<Symbol>());

    public ImageScanner() {
    }

    /**
     * ZXing reads every line of the frame, so the scan densities have nothing to set.
     */
    public void setConfig(int symbol, int config, int value) {
    }

    /**
     * Returns the number of codes found in the frame, 0 when there is none.
     */
    public int scanImage(Image image) {
        List<Symbol> symbols = new ArrayList<Symbol>();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.mData, image.mWidth, image.mHeight,
                0, 0, image.mWidth, image.mHeight, false);
        try {
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            symbols.add(new Symbol(result.getText()));
        } catch (NotFoundException | ChecksumException | FormatException e) {
            // No readable code in this frame.
        } finally {
            mReader.reset();
        }
        mResults = new SymbolSet(symbols);
        return symbols.size();
    }

    public SymbolSet getResults() {
        return mResults;
    }
}
