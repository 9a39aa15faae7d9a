/*
 * Shows the back camera full screen on a SurfaceView as a magnifier, with freeze, flip, torch and
 * negative buttons, a zoom bar, an ad banner and a link to MoreActivity. surfaceChanged fetches
 * the camera parameters into the shared parameters field, then picks a preview size via
 * getOptimalSize, applies the flip through setCameraDisplayOrientation and starts the preview. The
 * button and zoom handlers change that same parameters object and push it back with setParameters,
 * so they depend on surfaceChanged having run since the camera was opened. Permission results and
 * onPause also feed into this state.
 */
package com.peldetro.magnifierpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

/**
 * Full-screen back-camera magnifier. The camera is opened in surfaceCreated (and again when the
 * camera permission is granted), configured in surfaceChanged and released in surfaceDestroyed.
 */
public class MainActivity extends AppCompatActivity implements  SurfaceHolder.Callback  {
    /**
     * Null until openCam succeeds and again after surfaceDestroyed; every camera handler checks it
     * first.
     */
    Camera cam = null;
    /**
     * Also set before the open attempt, so surfaceChanged can tell whether a preview must be
     * stopped before reconfiguring.
     */
    boolean isPreview = false;
    boolean isFreeze = false;
    boolean isFlash = false;
    boolean isNegative = false;
    private ImageButton freeze_btn;
    private ImageButton flip_btn;
    private ImageButton flash_btn;
    private ImageButton negative_btn;
    private ImageButton more_btn;
    private SeekBar seekbarZoom;
    /**
     * Holds "flip" or "unflip"; setCameraDisplayOrientation turns "flip" into an extra 180 degrees
     * and "unflip" into 0.
     */
    private String flip = "flip";
    /**
     * One shared snapshot, so torch, color effect and zoom changes accumulate in it until
     * surfaceChanged fetches fresh parameters.
     */
    Camera.Parameters parameters;
    SurfaceView sfv;
    SurfaceHolder sfh;
    Context context;
    int currentapiVersion=Build.VERSION.SDK_INT;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 0;
    /**
     * True once surfaceCreated has stored "firstRun" on API 23 or higher, and is read only at
     * creation.
     */
    boolean isFirstTime=false;
    SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppRater.app_launched(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        context=getApplicationContext();
        sharedPref = getPreferences(Context.MODE_PRIVATE);
        isFirstTime=sharedPref.getBoolean("firstRun", false);

        // Asks only when the permission is missing and no rationale is due, which covers the first
        // launch.
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            }
        }

        getWindow().setFormat(PixelFormat.UNKNOWN);
        sfv = findViewById(R.id.mirror);
        sfh = sfv.getHolder();
        // From here the surface callbacks drive opening, configuring and releasing the camera.
        sfh.addCallback(this);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        _zoomBar();
        freeze_btn = findViewById(R.id.center_point);
        freeze_btn.setOnClickListener(new ImageButton.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (cam == null) return;
                if(!isFreeze) {
                    // Stopping the preview leaves the last frame on the surface, which serves as
                    // the freeze.
                    cam.stopPreview();
                    isFreeze=true;
                    freeze_btn.setBackgroundResource(R.drawable.button_rec_invert);
                }
                else {
                    cam.startPreview();
                    isFreeze=false;
                    freeze_btn.setBackgroundResource(R.drawable.button_rec);
                }
            }
        });
        flip_btn = findViewById(R.id.flipButton);
        flip_btn.setOnClickListener(new ImageButton.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Each tap swaps the value, so two taps restore the original orientation.
                if(flip=="unflip"){
                    flip = "flip";
                    flip_btn.setBackgroundResource(R.drawable.button_rec);
                }else{
                    flip = "unflip";
                    flip_btn.setBackgroundResource(R.drawable.button_rec_invert);
                }
                // Recomputes the display orientation at once, so the new flip value shows without
                // restarting the preview. Without a camera, surfaceChanged applies it later.
                if (cam != null) setCameraDisplayOrientation();
            }
        });
        flash_btn = findViewById(R.id.flashButton);
        flash_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cam == null) return;
                if(!isFlash) {
                    // Torch mode keeps the flash lit for as long as the preview runs. A camera
                    // without it would refuse the parameters.
                    List<String> flashModes = parameters.getSupportedFlashModes();
                    if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) return;
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    cam.setParameters(parameters);
                    isFlash=true;
                    flash_btn.setBackgroundResource(R.drawable.button_rec_invert);
                }
                else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    cam.setParameters(parameters);
                    isFlash=false;
                    flash_btn.setBackgroundResource(R.drawable.button_rec);
                }
            }
        });

        negative_btn = findViewById(R.id.negativeButton);
        negative_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cam == null) return;
                if(!isNegative) {
                    // Unlike the torch, the effect is set without checking the supported effects
                    // list.
                    parameters.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
                    cam.setParameters(parameters);
                    isNegative=true;
                    negative_btn.setBackgroundResource(R.drawable.button_rec_invert);
                }
                else {
                    parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
                    cam.setParameters(parameters);
                    isNegative=false;
                    negative_btn.setBackgroundResource(R.drawable.button_rec);
                }
            }
        });
        more_btn = findViewById(R.id.moreButton);
        more_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, MoreActivity.class);
                startActivity(i);
            }
        });
    }


    @Override
    protected void onPause(){
        super.onPause();
        // The button looks and the isFreeze, isFlash and isNegative flags are reset here, as the
        // camera opened on resume starts without these effects.
        isFreeze = false;
        isFlash = false;
        isNegative = false;
        freeze_btn.setBackgroundResource(R.drawable.button_rec);
        negative_btn.setBackgroundResource(R.drawable.button_rec);
        flash_btn.setBackgroundResource(R.drawable.button_rec);
    }

    @Override
    protected void onStop(){
        super.onStop();
        freeze_btn.setBackgroundResource(R.drawable.button_rec);
        negative_btn.setBackgroundResource(R.drawable.button_rec);
        flash_btn.setBackgroundResource(R.drawable.button_rec);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The surface callbacks may already have run while the permission was missing.
                    // So the camera is opened and configured here directly. The zero size is
                    // harmless because surfaceChanged measures the display itself.
                    openCam();
                    surfaceChanged(sfh, PixelFormat.UNKNOWN, 0, 0);
                } else {

                }
                return;
            }
        }
    }
    /**
     * The bar's maximum is set when a touch starts, since the zoom range is known only once a
     * camera is configured. With getMaxZoom 30 the bar runs 0 to 30 and each step is one zoom
     * index.
     */
    private void _zoomBar(){
        seekbarZoom = findViewById(R.id.seekBarZoom);
        seekbarZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                if(cam != null && cam.getParameters().isZoomSupported()) {
                    int zoomMax = parameters.getMaxZoom();
                    int zoomMin=0;
                    int zoomStep = 1;
                    seekbarZoom.setMax((zoomMax + zoomMin) / zoomStep);
                }
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (cam != null && parameters.isZoomSupported()) {
                    // Progress is passed straight through as the zoom index.
                    parameters.setZoom(progress);
                    cam.setParameters(parameters);
                }
            }
        });
    }

    /**
     * On failure the exception is only logged and cam keeps its previous value.
     */
    private void openCam(){
        try {
            isPreview=true;
            cam = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        } catch (Exception e) {
            isPreview = false;
            e.printStackTrace();
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // On API 23 or higher the open is tried even without permission, and "firstRun" is stored
        // afterwards, so the hint can appear only from the second surface creation on.
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            // The hint is shown only on a denied
            // permission once "firstRun" has already been stored.
            if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED && isFirstTime) {
                Toast.makeText(context, "This app need Camera Permission. You denied it at the first time. So you need to allow it manually in Setting > Apps > Magnifier Pro > Permission", Toast.LENGTH_LONG).show();
            }
            openCam();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("firstRun", true);
            editor.commit();
        }else {
            openCam();
        }
    }

    /**
     * Requires a non-null cam. "flip" gives 180 extra degrees and "unflip" 0. For a back camera
     * mounted at 90, "flip" gives (90+180)%360 = 270, then (360-270)%360 = 90; "unflip" gives 90,
     * then 270.
     */
    public void setCameraDisplayOrientation() {
        // determine angle for rotation
        int rotation = 0;
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, camInfo);
        switch (flip) {
            case "flip":
                rotation = 180;
                break;
            case "unflip":
                rotation = 0;
                break;
            default:
                rotation = -1;
                break;
        }
        // set angle and orientation of preview
        int degrees = 180;

        switch (rotation) {
            case 0: degrees = 0; break;
            case 180: degrees = 180; break;
        }

        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            // The second step mirrors the angle, as setDisplayOrientation rotates clockwise.
            rotation = (camInfo.orientation + degrees) % 360;
            rotation = (360 - rotation) % 360;
        } else { // front-facing
            rotation = (camInfo.orientation - degrees + 360) % 360;
        }
        cam.setDisplayOrientation(rotation);
    }

    /**
     * The width and height arguments are ignored; the display size is read instead. That lets the
     * permission callback pass zeros.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int SCREEN_HEIGHT = displaymetrics.heightPixels;
        int SCREEN_WIDTH = displaymetrics.widthPixels;
        sfv.setMinimumWidth(SCREEN_WIDTH);
        sfv.setMinimumHeight(SCREEN_HEIGHT);

        // The preview is stopped before new parameters and a preview size are applied.
        if (isPreview) {
            isPreview=false;
            cam.stopPreview();
        }
        if (cam != null) {
            try {
                isPreview=true;
                // Fresh parameters drop earlier zoom, torch and effect changes, matching the flags
                // reset in onPause.
                parameters = cam.getParameters();
                if(!parameters.isZoomSupported()){
                    Toast.makeText(context,"Zoom is not support with your device!",Toast.LENGTH_SHORT).show();
                    // Hiding the bar stops users from reaching the zoom handlers.
                    seekbarZoom.setVisibility(View.GONE);
                }
                List<Camera.Size> sizes = cam.getParameters().getSupportedPreviewSizes();
                // Height and width are passed swapped, so a portrait 1080x1920 screen targets
                // 1920/1080, matching the camera's landscape sizes.
                Camera.Size optimalSize = getOptimalSize(sizes, SCREEN_HEIGHT, SCREEN_WIDTH);
                parameters.setPreviewSize(optimalSize.width, optimalSize.height);

                cam.setParameters(parameters);
                cam.setPreviewDisplay(sfh);
                setCameraDisplayOrientation();
                cam.startPreview();
            } catch (Exception e) {
                // Any failure while configuring leaves the preview marked as stopped.
                isPreview = false;
                e.printStackTrace();
            }

        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing the camera and nulling cam turns every button handler into a no-op until a new
        // surface is created.
        isPreview=false;
        if (cam != null) {
            cam.stopPreview();
            cam.release();
            cam = null;
        }
    }

    /**
     * Two passes: first only sizes whose ratio is within 0.2 of w/h, choosing the height closest
     * to h; if none qualify, the closest height of any ratio. With target 1.78 and h 1080,
     * 1920x1080 (1.78) qualifies but 1280x960 (1.33) is skipped.
     */
    private Camera.Size getOptimalSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.2;
        double targetRatio = (double) w / h;
        // A null list yields null, which the caller would dereference.
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - h) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - h);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // The search is reset so the fallback pass is not limited by the first pass.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }

        SharedPreferences previewSizePref;
        // The chosen size is stored under "width" and "height" in the "PREVIEW_PREF" preferences
        // file.
        previewSizePref = getSharedPreferences("PREVIEW_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = previewSizePref.edit();
        prefEditor.putInt("width", optimalSize.width);
        prefEditor.putInt("height", optimalSize.height);
        prefEditor.commit();

        return optimalSize;
    }

}
