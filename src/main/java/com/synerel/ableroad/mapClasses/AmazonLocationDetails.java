/*
 * Shows a centered popup with a result's name, underlined phone, AbleRoad review count, address
 * and image, and wires up its buttons. The context and popup live in static fields so the shared
 * static listeners can reach them. Each display call therefore replaces the state used by any
 * earlier popup. Tapping the phone places a call, the dismiss button closes the popup, and the go
 * button returns the result number to the calling activity and finishes it.
 */
package com.synerel.ableroad.mapClasses;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synerel.ableroad.R;
import com.synerel.ableroad.classes.ResultItem;
import com.synerel.ableroad.utils.DownloadImagesTask;

import java.net.URL;

public class AmazonLocationDetails {

    private static Context mContext;
    private static PopupWindow mPopup;
    private static final int POPUP_WIDTH_DIPS = 270;
    private static final int POPUP_HEIGHT_DIPS = 350;
    
    /**
     * Construct the layout and display the popup.
     * 
     * @param location The result to display the details of
     */
    public static final void display(Context context, final ResultItem location) {
    	// The go listener casts this context to Activity, so display must be called with an
    	// Activity for that button to work.
    	mContext = context;
    	// Obtain references to important views
	    final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(
	            Context.LAYOUT_INFLATER_SERVICE);
	    
	    final View popupView = layoutInflater.inflate(R.layout.shop_details,
	            null);
	    TextView txtTitle = (TextView) popupView.findViewById(R.id.shop_title);
	    txtTitle.setText(location.getName());
	    TextView txtPhone = (TextView) popupView.findViewById(R.id.shop_phone);
	    // The underline marks the phone number as tappable.
	    SpannableString content = new SpannableString(location.getPhone());
	    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	    txtPhone.setText(content);
	    txtPhone.setOnClickListener(phoneListener);
	    TextView txtReviews = (TextView) popupView.findViewById(R.id.txt_rev_count);
	    txtReviews.setText(location.getARReviewCount()+" AbleRoad Reviews"); 
	    TextView txtAddress = (TextView) popupView.findViewById(R.id.shop_address);
	    txtAddress.setText(location.getDisplay_address());
	    
        ImageButton btnDismiss = (ImageButton) popupView.findViewById(R.id.btn_dismiss);
        btnDismiss.setOnClickListener(dismissListener);
        Button btnGo = (Button) popupView.findViewById(R.id.btn_go);
        // The result number is stored as a string tag so the shared listener can recover it
        // without holding the ResultItem.
        btnGo.setTag(location.getResultNumber()+"");
        btnGo.setOnClickListener(goToResultListner);
        getBizImage((ImageView) popupView.findViewById(R.id.img_biz), location.getPhotoURL());

	    
		// Dip sizes become pixels for the current screen; e.g. at density 2.0 the popup is 540 by
		// 700 pixels.
		final float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		        POPUP_WIDTH_DIPS, mContext.getResources().getDisplayMetrics());
		final float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		        POPUP_HEIGHT_DIPS, mContext.getResources().getDisplayMetrics());
	    // The true flag makes the popup focusable.
	    mPopup = new PopupWindow(popupView,
	    		(int) width, (int) height, true);
		mPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }

	private static final View.OnClickListener phoneListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		    // ACTION_CALL dials the displayed text directly rather than opening the dialer, which
		    // needs the CALL_PHONE permission.
		    Intent callIntent = new Intent(Intent.ACTION_CALL);
		    callIntent.setData(Uri.parse("tel:" + ((TextView)view).getText()));
		    mContext.startActivity(callIntent);
		}
	};

    
    private static final View.OnClickListener goToResultListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
			String tag = (String) v.getTag();
			// The caller reads the number from the "selectedResultNum" extra with RESULT_OK.
			int resNum = Integer.parseInt(tag);
			Intent returnIntent = new Intent();
			returnIntent.putExtra("selectedResultNum", resNum);
			((Activity) mContext).setResult(Activity.RESULT_OK, returnIntent);     
			((Activity) mContext).finish();
			} catch (NumberFormatException e) {
				// On a bad tag the activity still finishes but sets no result, so the caller
				// receives the default RESULT_CANCELED.
				e.printStackTrace();
				((Activity) mContext).finish();
			}
		}
    };
    
    private static final View.OnClickListener dismissListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Closes whichever popup display created most recently.
			mPopup.dismiss();
		}
    };  
    
	/**
	 * The default bitmap shows at once, and the tag carries the URL string for the download task.
	 * A null url throws at toString; the empty catch swallows it and the default image stays.
	 */
	private static void getBizImage(ImageView imv, URL url) {
		// First set the default image. Once the actual image is ready the display will be updated
		Bitmap defaultImg = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.business_medium_square);
		imv.setImageBitmap(defaultImg);
		try {
			imv.setTag(url.toString());
			DownloadImagesTask task = new DownloadImagesTask();
			task.execute(imv);
		} catch (Exception e) {
		}
	}
	
}
