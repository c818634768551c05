package com.synerel.ableroad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Shows the splash layout for SPLASH_DURATION milliseconds (1000, one second), then opens
 * MainActivity unless back was pressed.
 */
public class SplashStartActivity extends Activity {

	/**
	 * Duration of wait
	 */
	private static final int SPLASH_DURATION = 1000;
	
	private boolean mIsBackButtonPressed;

	private final Handler handler = new Handler();
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_start);

		// start the home screen after SPLASH_DURATION
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				
				// make sure we close the splash screen so the user won't come back when it presses back key
				finish();

				// The flag stops MainActivity from opening after a back press; onDestroy also
				// removes this runnable, so a recreated splash does not open it twice.
				if( mIsBackButtonPressed ) {
				    return;
				}
				Intent intent = new Intent(SplashStartActivity.this, MainActivity.class);
				SplashStartActivity.this.startActivity(intent);
			}

		}, SPLASH_DURATION); // time in milliseconds until run() is called
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		
	    // The flag is set before super, which finishes the activity.
	    mIsBackButtonPressed = true;
		super.onBackPressed();
	}
	
	/**
	 * Get the hash key for Facebook
	 */
	@SuppressLint("NewApi")
	private void getHashForFb(){
        try{
            // The package name is fixed here. A different application ID raises
            // NameNotFoundException, which is only logged.
            PackageInfo info = getPackageManager().getPackageInfo("com.synerel.ableroad", 
                    PackageManager.GET_SIGNATURES);
            // One dialog is shown per signing certificate, and each hash is also logged.
            for ( Signature signature: info.signatures )
            {
                // "SHA" selects SHA-1, so each 20-byte digest becomes 28 Base64 characters.
                // DEFAULT flags also append a line break.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.w("MY KEY HASH:", keyHash);
                AlertDialog alertDialog = new AlertDialog.Builder(
                        SplashStartActivity.this).create();

                 alertDialog.setIcon(R.drawable.logo_small);
                 alertDialog.setTitle("ssh");
                 alertDialog.setMessage(keyHash);

                 alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                   new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, 
                                        int which) {
                    }
                });
                 alertDialog.show();
            }
        }catch (PackageManager.NameNotFoundException e) {
        Log.w("MY KEY HASH!", "NameNotFoundException");
         }catch (NoSuchAlgorithmException e) {
        Log.w("MY KEY HASH!", "NoSuchAlgorithmException");
        }
	}
}
