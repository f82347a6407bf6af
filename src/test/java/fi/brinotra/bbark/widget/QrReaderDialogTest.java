/*
 * Shows QrReaderDialog inside a Robolectric activity whose Host class implements the dialog's
 * listener. With camera permission granted, the dialog's content is expected to hold a
 * ZXingScannerView, and a result handed to the dialog reaches the host and dismisses the dialog.
 * With the permission denied, the complaints view is shown in place of the scanner. The result is
 * passed by calling handleResult directly, as the scanner view would.
 */
package fi.brinotra.bbark.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import fi.brinotra.bbark.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QrReaderDialogTest {
    /**
     * Host has to be a public static class so that Robolectric can create it through
     * buildActivity. It keeps the last string delivered in read.
     */
    public static class Host extends Activity implements QrReaderDialog.QrCodeListener {
        String read;

        @Override
        public void onQrCodeRead(String data) {
            read = data;
        }
    }

    /**
     * executePendingTransactions adds the fragment right away instead of later. Idling the main
     * looper then runs the work it posted, so the dialog's views exist before the test looks them
     * up.
     */
    private static QrReaderDialog show(Host host) {
        QrReaderDialog dialog = QrReaderDialog.newInstance(R.string.title_read_easy_qr);
        dialog.show(host.getFragmentManager(), "qr");
        host.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void scannedCodeReachesTheListenerAndClosesTheDialog() {
        // The permission is granted before the activity and dialog are built, so the dialog finds
        // it already granted when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        QrReaderDialog dialog = show(host);
        ViewGroup content = dialog.getDialog().findViewById(R.id.content);
        assertTrue(content.getChildAt(0) instanceof ZXingScannerView);

        // The scanner view reports a decoded code to its ResultHandler, the dialog.
        dialog.handleResult(new Result("BB-123456", null, null, BarcodeFormat.QR_CODE));
        // Runs anything that delivering the result posted to the main looper before the listener
        // and the dialog state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("BB-123456", host.read);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void deniedCameraShowsTheComplaintInsteadOfAScanner() {
        // Nothing is granted in this test, so Robolectric reports the camera permission as not
        // granted.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        QrReaderDialog dialog = show(host);
        // The denial is handed straight to the dialog's callback instead of going through a
        // permission prompt.
        dialog.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        ViewGroup content = dialog.getDialog().findViewById(R.id.content);
        assertFalse(content.getChildAt(0) instanceof ZXingScannerView);
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.complaints).getVisibility());
    }
}
