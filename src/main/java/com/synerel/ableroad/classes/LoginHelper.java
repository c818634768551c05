/*
 * Interprets the text an account request returns. A reply starting with Error has its numeric code
 * mapped to an alert. Any other reply is split on colons into user attributes, which are stored
 * through User.setARUser. handleResultString returns true only in that success case.
 */
package com.synerel.ableroad.classes;

import android.app.Activity;

import com.synerel.ableroad.AbleRoadApplication;
import com.synerel.ableroad.R;

public class LoginHelper {

				
	public static boolean handleResultString(Activity activity, String strResponse)
	{	
		boolean uiFlow = false;
		// A null or very short reply takes code 8001. That code has no case in handleError, so it
		// shows the generic message under the title Failed.
		if(strResponse== null || strResponse.length() < 5)
		{
			handleError(8001,activity);
		}
		else
		{
			// Calling matches on a five-character prefix works as an exact comparison, so only the
			// text Error, with that exact case, counts as a failure.
			if(strResponse.substring(0,5).matches("Error"))
			{
				// The code is read from index 8, so exactly three characters must sit between
				// "Error" and the number, as in "Error - 4001". A non-numeric tail throws
				// NumberFormatException; a bare "Error" (the request failed) gives the generic
				// message.
				int errorId=strResponse.length() > 8 ? Integer.parseInt(strResponse.substring(8)) : 0;
				handleError(errorId, activity);	       				
			}
			else
			{
				// Fields are passed in order. split drops trailing empty fields, so the array can
				// be shorter than the number of colons suggests.
				String attr[] = strResponse.split(":");
				User.setARUser(activity, attr);
				uiFlow = true;
			}
		}
		
		return uiFlow;
	}
	
    private static void handleError(int errorId, Activity activity)
    {
    	// These defaults remain for any code without a case. Codes 8005 and 8002 change only the
    	// message and keep the title Failed.
    	String title = "Failed";
    	String message = activity.getString(R.string.error_internal_error_please_try_again_later_);
    	
    	switch(errorId)
    	{
    	case 50:
    		title = activity.getString(R.string.error_h_update_required);
    		message = activity.getString(R.string.error_please_update_ableroad_and_get_all_the_latest_features_);
    		break;
    	case 4003:
    		message = activity.getString(R.string.error_account_was_not_confirmed_by_email_yet_);
    		title = activity.getString(R.string.error_h_log_in_failed);	
    		break;
    	case 2001:
    		message = activity.getString(R.string.error_this_email_address_is_currently_registered_with_us);
    		title = activity.getString(R.string.error_h_register_failed);	
    		break;
    	case 8005:
    		message = activity.getString(R.string.error_the_email_address_entered_is_malformed_);
    		break;
    	case 8002:
    		message = activity.getString(R.string.error_this_email_address_does_not_exist_on_ableroad);
    		break;
    	case 3004:
    		message = activity.getString(R.string.error_there_was_a_problem_confirming_your_email_);
    		title = activity.getString(R.string.error_email_validation);	
    		break;
    	case 4002:
    	case 4004:
    		message = activity.getString(R.string.error_in_the_password_reset_place);
    		title = activity.getString(R.string.error_h_log_in_failed);		
    		break;
    	case 8099:
    		message = activity.getString(R.string.error_there_was_a_problem_confirming_your_email_);
    		title = activity.getString(R.string.error_email_validation);	
    		break;
    	case 4000:
    	case 4001:
    		message = activity.getString(R.string.error_username_or_password_mismatch_);
    		title = activity.getString(R.string.error_h_log_in_failed);	
    		break;
    	}
    	
    	AbleRoadApplication.getInstance();
		AbleRoadApplication.showAlert(activity,
    				title,
    				message);
	} 	
}
