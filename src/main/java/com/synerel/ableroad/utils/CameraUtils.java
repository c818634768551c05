/*
 * Checks for camera hardware and opens a camera through the android.hardware.Camera API.
 * getCameraInstance tries each back-facing camera id in order and returns the first one that
 * opens. If none opens it falls back to id 0, and it returns null when there are no cameras or
 * every attempt fails. The returned Camera stays held by the caller until it is released.
 */
package com.synerel.ableroad.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;

public class CameraUtils {

    private static final String TAG = "CameraUtils";

    public static boolean checkCameraHardware(Context context) {
        //whether this device has a camera
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(){
        int num_cam;
        Camera c = null;

        try {
            Log.d(TAG, "Camera: getCameraInstance 1");
            Camera.CameraInfo ci = new Camera.CameraInfo();
            Log.d(TAG, "Camera: getCameraInstance 2");
            num_cam = Camera.getNumberOfCameras();
            for (int cam_id = 0; cam_id < num_cam; cam_id++) {
                Log.d(TAG, "Camera: getCameraInstance 3");
                Camera.getCameraInfo(cam_id, ci);
                Log.d(TAG, "Camera: getCameraInstance 4");
                // Only back-facing ids are tried here. A failed open is logged and the loop goes
                // on to the next id.
                if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    Log.d(TAG, "Camera: getCameraInstance 5");
                    try {
                        c = Camera.open(cam_id);
                        return c;
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Camera failed to open: ", e);
                    } catch (Exception e) {
                        Log.e(TAG, "Camera failed to open: ", e);
                    }
                    Log.d(TAG, "Camera: getCameraInstance 6");
                }
            }
            // The fallback may retry the same camera. For example, with id 0 back-facing and id 1
            // front-facing, a failed open of id 0 leads to id 0 being tried again.
            if (num_cam > 0) {
                Log.d(TAG, "Camera: getCameraInstance 8");
                try {
                    c = Camera.open(0);
                    return c;
                } catch (RuntimeException e) {
                    Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Camera failed to open: ", e);
                }
                Log.d(TAG, "Camera: getCameraInstance 9");
            }
        } catch (Exception e) {
            Log.e(TAG, "open camera error", e);
        }
        Log.d(TAG, "Camera: getCameraInstance ended");
        Log.d(TAG, "Camera = "+c);
        return c;
    }
}
