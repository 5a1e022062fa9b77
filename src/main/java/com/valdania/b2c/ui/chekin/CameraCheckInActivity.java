/*
 * Opens the camera in the background on each resume, shows its preview, and passes every preview
 * frame to a ZBar scanner that looks for "SpotID=" followed by a token. The int extra under ACTION
 * picks both the title shown and what happens to a matched token: CHANGE_SPOT starts a
 * ChangeSpotTask, SCAN_QR looks the token up with GetVenueFromSpotToken and then opens
 * ScanQRCodeActivity, and any other value starts a CheckInTask for the venue passed under
 * FROM_VENUE. The fields mCamera, previewing, scanner and size are shared between the opening
 * task, the frame callback and releaseCamera. The camera is released whenever a scan ends, before
 * a new one opens, and in onPause, which also cancels both pending tasks.
 */
package com.valdania.b2c.ui.chekin;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.api.user.ChangeSpotTask;
import com.valdania.b2c.api.user.CheckInTask;
import com.valdania.b2c.api.user.GetVenueFromSpotToken;
import com.valdania.b2c.ui.ActivityWithId;
import com.valdania.b2c.ui.dialog.ThemedDialogFragment;
import com.valdania.b2c.ui.widget.CameraPreview;
import com.valdania.b2c.utils.SpotHelper;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class CameraCheckInActivity extends ActivityWithId {


    static {
        // Loads the native iconv library when the class is first initialized, before any
        // ImageScanner in this class is created.
        System.loadLibrary("iconv");
    }

    /**
     * The same constant is returned from getId for every instance of this screen.
     */
    public static final long ID = -7L;

    @Override
    public Long getId() {
        return ID;
    }


    private Camera mCamera;
    /**
     * Read from FROM_VENUE in onCreate and stays 0 when the extra is absent; only the default
     * check-in action uses it.
     */
    private Long venueId = 0L;
    /**
     * The latest network task started by a scan; it is cancelled before another one starts and in
     * onPause.
     */
    private AsyncTask mTask;
    private View mFlashToggle;
    /**
     * Beep that plays on every decoded code. It is replaced by the MediaPlayer.create fallback
     * when preparing the resource fails.
     */
    private MediaPlayer mp;

    private static final String DEMO_SPOT_TOKEN="68fc49ce-8a0c-4b80-812f-39a8e11b945d";

    /**
     * Key of an int extra. CHANGE_SPOT and SCAN_QR select those flows; any other value, including
     * the missing-extra default of -1, means check in.
     */
    public static final String ACTION = "action";

    public static final int CHANGE_SPOT = 0;
    public static final int SCAN_QR = 1;


    public static final String FROM_VENUE = "from_venue";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_check_in);

        venueId = getIntent().getLongExtra(FROM_VENUE, 0L);
        mFlashToggle = findViewById(R.id.flash_toggle);
        // Without a flash the toggle is hidden, but its listener is still attached below.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            mFlashToggle.setVisibility(View.GONE);
        }
        mFlashToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the camera has opened do nothing, so the activated state keeps
                // matching the torch.
                if(mCamera!=null) {
                    if (!v.isActivated()) {
                        Camera.Parameters p = mCamera.getParameters();
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        mCamera.setParameters(p);
                    } else {
                        Camera.Parameters p = mCamera.getParameters();
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        mCamera.setParameters(p);
                    }
                    // The activated state records whether the torch is on: the first tap sets
                    // TORCH and activates the view, and the second sets OFF and deactivates it.
                    v.setActivated(!v.isActivated());
                }
            }
        });


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_RING);

        // An android.resource URI that points at the raw beep inside this package.
        Uri notification = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.beep);

        try {
            mp.setDataSource(this, notification);
            mp.prepare();
        } catch (IOException e) {
            // MediaPlayer.create returns an already prepared player, so no prepare call follows.
            mp = MediaPlayer.create(this, R.raw.beep);
            e.printStackTrace();
        }
        String actionName;
        // Same choice as in onPreviewFrame: a missing extra (-1) falls to the check-in title.
        switch(getIntent().getIntExtra(CameraCheckInActivity.ACTION, -1)){
            case CHANGE_SPOT:
                actionName = getString(R.string.change_spot);
                break;
            case SCAN_QR:
                actionName = getString(R.string.scan_qr_code);
                break;
            default:
                actionName = getString(R.string.check_in);
                break;
        }
        ((TextView)findViewById(R.id.action_name)).setText(actionName);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera before the tasks are cancelled. Cancelling mCameraTask while it is
        // still opening sends the camera to onCancelled, which releases it.
        releaseCamera();
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        if(mCameraTask!=null){
            mCameraTask.cancel(true);
            mCameraTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // MediaPlayer.create returns null when it fails.
        if (mp != null)
            mp.release();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause released the camera, so each resume opens a fresh one.
        restartCamera();
    }

    public void restartCamera(){
        // A dialog closed after a resume has already reopened the camera: that camera is released
        // before the next one is opened.
        releaseCamera();
        // A new Handler on the main thread, which autoFocusCB uses to schedule doAutoFocus.
        autoFocusHandler = new Handler();
        // Camera.open runs in the background to keep it off the main thread. The camera is stored
        // and the preview views are built in onPostExecute on the main thread.
        mCameraTask = new AsyncTask<Void, Void, Camera>() {
            @Override
            protected Camera doInBackground(Void... params) {
                try {
                    return getCameraInstance();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onCancelled(Camera camera) {
                // The screen paused while the camera was opening, so that camera is released.
                if (camera != null)
                    camera.release();
            }

            @Override
            protected void onPostExecute(Camera camera) {
                super.onPostExecute(camera);
                // If the background open failed, mCamera stays null and the dialog is the only
                // feedback.
                mCamera = camera;
                if (mCamera == null)
                    ThemedDialogFragment.createDialog(CameraCheckInActivity.this, getString(R.string.sorry), getString(R.string.camera_failed), null);
                else {
                    previewing = true;

                    /* Instance barcode scanner */
                    scanner = new ImageScanner();
                    // A density of 3 on both axes makes ZBar scan every third column and row of
                    // the frame.
                    scanner.setConfig(Symbol.NONE, Config.X_DENSITY, 3);
                    scanner.setConfig(Symbol.NONE, Config.Y_DENSITY, 3);

                    // The preview routes frames to previewCb and focus results to autoFocusCB,
                    // which together drive the scanning and focus loop.
                    CameraPreview mPreview = new CameraPreview(CameraCheckInActivity.this, mCamera, previewCb, autoFocusCB);
                    FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
                    // Clears any preview left by an earlier open, so restarts do not stack views.
                    preview.removeAllViews();
                    preview.addView(mPreview);
                }
            }
        };
        mCameraTask.execute(new Void[0]);
    }
    /**
     * Kept so that onPause can cancel an open that is still pending.
     */
    private AsyncTask<Void, Void, Camera> mCameraTask;

    /**
     * A safe way to get an instance of the Camera object.
     */
    public Camera getCameraInstance() {
        Camera c = null;
        try {
            // Camera id 0 on Honeycomb and later, the no-argument open otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                c = Camera.open(0); // attempt to get a Camera instance
            else
                c = Camera.open(); // attempt to get a Camera instance


            Camera.Parameters mParameters;
            mParameters = c.getParameters();

            // Runs on the background thread. previewCb reads this size to describe every frame, so
            // it must belong to the camera being opened.
            size = mParameters.getPreviewSize(); // get the actual preview size

        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            e.printStackTrace();
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Recreated each time a camera opens, in onPostExecute.
     */
    ImageScanner scanner;
    /**
     * Set when an opened camera gets its preview, and cleared in releaseCamera so a pending
     * doAutoFocus run does not call a released camera.
     */
    private boolean previewing = true;

    private Handler autoFocusHandler;
    private Camera.Size size;

    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            // Autofocus is only requested while previewing is set; releaseCamera clears it before
            // it releases the camera.
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        @Override
        @TargetApi(11)
        public void onPreviewFrame(byte[] data, Camera camera) {

            // Y800 is 8-bit grayscale. The first width*height bytes of a default NV21 preview
            // frame are the luminance plane, and that is what ZBar reads here.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // scanImage returns how many symbols it found; 0 means keep waiting for later frames.
            int result = scanner.scanImage(barcode);

            if (result != 0) {
                SymbolSet syms = scanner.getResults();


                StringBuilder sb = new StringBuilder();
                // Each decoded symbol goes on its own line, so the pattern below searches every
                // code in the frame.
                for (Symbol sym : syms) {
                    sb.append(sym.getData()).append("\n");
                }
                String text = sb.toString();

               // The beep plays for any decoded code, whether or not it holds a SpotID.
               mp.start();

                // Only lowercase letters, digits and hyphens are captured. "SpotID=ab12-cd" yields
                // "ab12-cd", and "SpotID=aB3" yields only "a". The first match wins.
                Pattern p = Pattern.compile("SpotID=([a-z0-9-]+)");
                if (p.matcher(text).find()) {

                    // Releasing here clears the preview callback, so later frames cannot handle
                    // the same code again.
                    releaseCamera();

                    // A fresh matcher is needed because the find above already consumed the first
                    // match, and group(1) is read from this one.
                    Matcher m = p.matcher(text);
                    if (m.find()) {
                        if (mTask != null) {
                            mTask.cancel(true);
                            mTask = null;
                        }
                        switch(getIntent().getIntExtra(CameraCheckInActivity.ACTION, -1)){
                            case CHANGE_SPOT:
                                ChangeSpotTask changeSpotTask = new ChangeSpotTask(CameraCheckInActivity.this, m.group(1));
                                // From Honeycomb on, the task runs on the thread pool instead of
                                // the serial default executor.
                                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                                    changeSpotTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                }else {
                                    changeSpotTask.execute(new Void[0]);
                                }
                                mTask = changeSpotTask;
                                break;
                            case SCAN_QR:
                                GetVenueFromSpotToken getVenueFromSpotToken = new GetVenueFromSpotToken(CameraCheckInActivity.this, m.group(1)){
                                    @Override
                                    protected void onPostExecute(Integer integer) {
                                        super.onPostExecute(integer);
                                        // Only RESULT_OK and RESULT_WRONG_SPOT open
                                        // ScanQRCodeActivity; any other result opens nothing from
                                        // here.
                                        if(integer==GetVenueFromSpotToken.RESULT_OK || integer==GetVenueFromSpotToken.RESULT_WRONG_SPOT) {
                                            Intent intent = new Intent(CameraCheckInActivity.this, ScanQRCodeActivity.class);
                                            // spotToken and spot belong to the
                                            // GetVenueFromSpotToken task. The spot details are
                                            // added only when a spot was resolved.
                                            intent.putExtra("spot_token", spotToken);
                                            if(spot!=null){
                                                intent.putExtra("spot_name", SpotHelper.getSpotName(spot));
                                                intent.putExtra("venue_name", spot.getSpotGroup().getVenueBaseTO().getName());
                                                intent.putExtra("venue_id", spot.getSpotGroup().getVenueBaseTO().getId());
                                                intent.putExtra("spot_id", spot.getId());
                                            }
                                            startActivity(intent);
                                            overridePendingTransition(com.valdania.R.anim.slide_in_left,
                                                    com.valdania.R.anim.slide_out_left);
                                        }
                                    }
                                };
                                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                                    getVenueFromSpotToken.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                }else {
                                    getVenueFromSpotToken.execute(new Void[0]);
                                }
                                mTask = getVenueFromSpotToken;
                                break;
                            default:
                                // Unlike the other two tasks, CheckInTask receives the token as
                                // its execute argument and uses the default executor.
                                CheckInTask task = new CheckInTask(CameraCheckInActivity.this, venueId);
                                task.execute(m.group(1));
                                mTask = task;
                                break;
                        }

                    }

                } else {

                    // With no SpotID, other flows show a dialog whose close and OK buttons both
                    // restart the camera, while SCAN_QR opens ScanQRCodeActivity with no extras.
                    releaseCamera();
                    if(getIntent().getIntExtra(CameraCheckInActivity.ACTION, -1)!=SCAN_QR) {
                        ThemedDialogFragment.createDialog(CameraCheckInActivity.this,
                                getString(R.string.venue_not_recognized),
                                getString(R.string.invalid_code),
                                new ThemedDialogFragment.Callbacks() {
                                    @Override
                                    public void onCloseClick() {
                                        restartCamera();
                                    }

                                    @Override
                                    public void onOkClick() {
                                        restartCamera();
                                    }
                                });
                    }else{
                        Intent intent = new Intent(CameraCheckInActivity.this, ScanQRCodeActivity.class);

                        startActivity(intent);
                        overridePendingTransition(com.valdania.R.anim.slide_in_left,
                                com.valdania.R.anim.slide_out_left);
                    }

                }
            }
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Each completed focus schedules the next attempt one second later, whatever its
            // result.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };



    /**
     * Clears previewing first so a queued doAutoFocus skips, then detaches the frame callback and
     * releases the camera. A second call with no camera does nothing.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            previewing = false;
            mCamera.setPreviewCallback(null);

            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }
}
