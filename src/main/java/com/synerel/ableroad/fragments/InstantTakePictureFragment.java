package com.synerel.ableroad.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synerel.ableroad.R;
import com.synerel.ableroad.classes.InstantReviewFragmentCallbacks;
import com.synerel.ableroad.utils.CameraUtils;
import com.synerel.ableroad.views.CameraPreview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * First page of the instant review: a camera preview of the business. The capture button saves
 * the picture as a JPEG in the app's files directory and hands it to the host; skip goes on
 * without one.
 */
public class InstantTakePictureFragment extends Fragment {

	private static final String TAG = "InstantTakePicture";
	// argument key for the business name
	public static final String ARG_BUSINESS_NAME = "ARG_BUSINESS_NAME";

	private InstantReviewFragmentCallbacks mListener;
	private Camera mCamera;
	private CameraPreview mPreview;
	private FrameLayout previewFrame;
	private TextView txt_business_name;
	private Button btn_capture;

	public static InstantTakePictureFragment newInstance(String businessName) {
		InstantTakePictureFragment fragment = new InstantTakePictureFragment();
		Bundle args = new Bundle();
		args.putString(ARG_BUSINESS_NAME, businessName);
		fragment.setArguments(args);
		return fragment;
	}

	public InstantTakePictureFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (InstantReviewFragmentCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement InstantReviewFragmentCallbacks");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_instant_take_picture, container, false);
		previewFrame = (FrameLayout) view.findViewById(R.id.camera_preview);
		txt_business_name = (TextView) view.findViewById(R.id.txt_business_name);
		txt_business_name.setText(getArguments().getString(ARG_BUSINESS_NAME));
		btn_capture = (Button) view.findViewById(R.id.btn_capture);
		btn_capture.setOnClickListener(captureListener);
		view.findViewById(R.id.btn_skip).setOnClickListener(skipListener);
		return view;
	}

	/**
	 * The camera is held only while the page is resumed. Without one only skipping is left.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (CameraUtils.checkCameraHardware(getActivity())) {
			mCamera = CameraUtils.getCameraInstance();
		}
		if (mCamera != null) {
			mPreview = new CameraPreview(getActivity(), mCamera);
			// below the name and the buttons
			previewFrame.addView(mPreview, 0);
		}
		btn_capture.setEnabled(mCamera != null);
	}

	@Override
	public void onPause() {
		if (mCamera != null) {
			// removing the preview stops it before the camera goes
			previewFrame.removeView(mPreview);
			mPreview = null;
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	private View.OnClickListener captureListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// one picture at a time
			btn_capture.setEnabled(false);
			mCamera.takePicture(null, null, jpegCallback);
		}
	};

	private View.OnClickListener skipListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mListener.onNextPage();
		}
	};

	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Bitmap bitmap = null;
			String path = null;
			if (data != null) {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			if (bitmap != null) {
				path = savePicture(data);
			}
			// taking a picture stops the preview
			camera.startPreview();
			btn_capture.setEnabled(true);
			if (mListener == null) {
				return;
			}
			if (path == null) {
				Toast.makeText(getActivity(), "The picture could not be taken", Toast.LENGTH_LONG).show();
			} else {
				mListener.onPictureCaptured(path, bitmap);
			}
		}
	};

	/**
	 * Returns the file's path, or null when it could not be written.
	 */
	private String savePicture(byte[] jpeg) {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File file = new File(getActivity().getFilesDir(), "IMG_" + timeStamp + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(jpeg);
			} finally {
				out.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "Error saving the picture", e);
			return null;
		}
	}

	public void announceForAccessibility() {
		Handler handler = new Handler();
		// fires one second later and does nothing if the view was never created
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (txt_business_name != null) {
					txt_business_name.requestFocus();
					txt_business_name.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				}
			}
		}, 1000);
	}
}
