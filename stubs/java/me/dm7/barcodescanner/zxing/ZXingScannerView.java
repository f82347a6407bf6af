// Stand-in for the barcode scanner library's ZXingScannerView (me.dm7.barcodescanner.zxing),
// which cannot be had here. A camera device is not rebuilt: this is a plain black view that opens
// no camera and decodes nothing; a decoded code reaches the app through its ResultHandler.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.google.zxing.Result;

public class ZXingScannerView extends FrameLayout {
    public interface ResultHandler {
        void handleResult(Result result);
    }

    private ResultHandler resultHandler;

    public ZXingScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
    }

    /**
     * There is no viewfinder frame to shape.
     */
    public void setSquareViewFinder(boolean square) {
    }

    public void startCamera() {
    }

    public void stopCamera() {
    }
}
