/*
 * Turns a numeric error code from the server into two string resources, one for the title and one
 * for the message, and shows them through the application's alert helper. Any code without its own
 * case falls through to a generic internal-error message.
 */
package com.synerel.ableroad.classes;

import android.content.Context;

import com.synerel.ableroad.AbleRoadApplication;
import com.synerel.ableroad.R;

public class AlertHelper {
	
    public static void handleError(Context ctx, int errorId)
    {
    	int msgResource;
    	int titleResource;
    	// Codes that share a case map to the same texts. Every path, default included, sets both
    	// resources, so both are assigned before the alert is shown.
    	switch(errorId)
    	{
    	case 503:
    		msgResource = R.string.error_there_seems_to_be_a_problem_connecting_to_the_server;
    		titleResource=R.string.error_h_add_edit_review_error;
    		break;
    	case 1000:
    	case 1001:
    	case 1004:
    	case 1019:
    		msgResource = R.string.error_there_seems_to_be_a_problem_posting_;
    		titleResource=R.string.error_h_add_edit_review_error;
    		break;
    	case 1002:
    	case 1006:
    		titleResource=R.string.error_invalid_token;
    		msgResource = R.string.error_please_try_to_log_in_again;
    		break;
    	case 1012:
    	case 1015:
    		titleResource=R.string.error_facebook_user_is_blocked_;
    		msgResource = R.string.error_facebook_user_is_blocked_please_do_not_hesitate_to_contact_us_at_support_ableroad_com;
    		break;
    	case 1014:
    	case 1018:
    		titleResource=R.string.error_h_ableroad_user_blocked;
    		msgResource = R.string.error_ableroad_user_blocked;
    		break;
    	case 1005:
    	case 1013:
    	case 1016:
    	case 1017:
    		msgResource = R.string.error_user_was_not_found;
    		titleResource=R.string.ableroad_user_not_found;
    		break;
    	case 201:
    		titleResource=R.string.error_h_image_upload_error_;
    		msgResource=R.string.error_there_seems_to_be_a_problem_uploading_;
    		break;
    		// Any unlisted code ends here with the review-error title, including zero and negative
    		// codes.
    		default:
    		titleResource=R.string.error_h_add_edit_review_error;
    		msgResource = R.string.error_internal_error_please_try_again_later_; 		
    	}
    	
    	AbleRoadApplication.showAlert(ctx, titleResource, msgResource); 
    }

}
