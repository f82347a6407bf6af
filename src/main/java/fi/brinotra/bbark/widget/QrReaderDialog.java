/*
 * A full-screen dialog fragment that scans a QR code with the camera, passes the decoded text to
 * the host through QrCodeListener, and dismisses itself. Without the camera permission it asks for
 * it first. Once granted the scanner starts; on refusal a message with a settings button appears
 * instead. The scanner is stopped when the fragment is destroyed.
 */
package fi.brinotra.bbark.widget;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Handle the QR reader view
 */

public class QrReaderDialog extends DialogFragment implements ZXingScannerView.ResultHandler {
    private static final int PERMISSION_QUERY_CAMERA=1;
    private static final String TAG="QrReader";

    private QrCodeListener listener;
    private ZXingScannerView zxing;

    /**
     * The message resource id is stored under "title"; passing 0 leaves the title view hidden.
     */
    public static QrReaderDialog newInstance(int message){
        Bundle args=new Bundle();
        args.putInt("title",message);
        QrReaderDialog dialog=new QrReaderDialog();
        dialog.setArguments(args);
        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog=new Dialog(getActivity(),android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        dialog.setContentView(R.layout.dialog_qr_reader);
        int msg=getArguments().getInt("title");
        if(msg!=0){
            TextView title=(TextView) dialog.findViewById(R.id.title);
            title.setText(msg);
            title.setVisibility(View.VISIBLE);
        }

        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)!=
                PackageManager.PERMISSION_GRANTED){
            // Requested through the fragment, so the answer comes to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSION_QUERY_CAMERA);
        } else {
            initCamera(dialog);
        }
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            listener=(QrCodeListener) context;
        } catch (ClassCastException e){
            throw new RuntimeException("Activity must implement QrCodeListener!");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            listener=(QrCodeListener) activity;
        } catch (ClassCastException e){
            throw new RuntimeException("Activity must implement QrCodeListener!");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode){
            case PERMISSION_QUERY_CAMERA:
                // An empty result array, as with a cancelled request, is treated as a refusal.
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    initCamera();
                } else {
                    setComplaint();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // zxing stays null when the camera was never started, for example after a refusal.
        if(zxing!=null) zxing.stopCamera();
    }

    /**
     * Used from the permission callback, when the dialog already exists and is taken from
     * getDialog.
     */
    private void initCamera(){
        initCamera(getDialog());
    }

    /**
     * The scanner is added at index 0 of the content frame, so it draws beneath the frame's other
     * children. startCamera begins the preview, and decoded codes arrive in handleResult.
     */
    private void initCamera(Dialog dialog){
        zxing=new ZXingScannerView(getActivity());
        zxing.setSquareViewFinder(true);
        zxing.setResultHandler(this);
        FrameLayout content=(FrameLayout) dialog.findViewById(R.id.content);
        content.addView(zxing,0);
        zxing.startCamera();
    }

    /**
     * Fills the complaints area with the no-camera text and a button that opens the app settings
     * and closes the dialog.
     */
    private void setComplaint(){
        LinearLayout complaints=(LinearLayout) getDialog().findViewById(R.id.complaints);
        TextView label=(TextView) complaints.findViewById(R.id.complaint_label);
        label.setText(R.string.barkvision_no_camera);
        Button button=(Button) complaints.findViewById(R.id.complaint_action);
        button.setText(R.string.action_settings);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getInstance().startAppSettings();
                dismiss();
            }
        });
        complaints.setVisibility(View.VISIBLE);
    }

    /**
     * Logs the text, forwards it when a listener is set, and dismisses, so scanning ends after the
     * first result.
     */
    @Override
    public void handleResult(Result result) {
        Log.i(TAG,"scan result: "+result.getText());
        if(listener!=null) listener.onQrCodeRead(result.getText());
        dismiss();
    }

    public interface QrCodeListener {
        void onQrCodeRead(String data);
    }
}
