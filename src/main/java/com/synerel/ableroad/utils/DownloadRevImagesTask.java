package com.synerel.ableroad.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Download images for the reviews
 */

public class DownloadRevImagesTask extends AsyncTask<ImageView, Void, Bitmap> {

    /**
     * Loads the image whose URL is the ImageView's tag, scales it to the view's width and hides
     * progress bar pb_rev_pic_N when a number was set.
     */
    private final Context ctx;
    private ImageView imageView=null;
    private int width;
    private final View holderView;
    private int imageNum=0;

    public DownloadRevImagesTask(Context context, View holderView) {
        // Save the context and view holder so we can find out what we are updating
        this.ctx = context;
        this.holderView = holderView;
    }

    /**
     * Only the first ImageView is used, and its tag must be a String URL.
     */
    @Override
    protected Bitmap doInBackground(ImageView... imageViews) {
        // Initialize the local members
        imageView = imageViews[0];
        // get the URL
        String imageURL = (String) imageView.getTag();
        // Download the image from the server
        return download_Image(imageURL);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Set the image to the view
        if (result != null) {
            // resize image if there is an image
            imageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int width = imageView.getMeasuredWidth();
            // Keeps the aspect ratio: a 400x300 bitmap in a 200 px wide view gives ratio 0.5 and
            // height 150.
            float ratio = (float) width / (float) result.getWidth();
            int height = (int) (result.getHeight() * ratio);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(result, width, height, true);
            imageView.setImageBitmap(scaledBitmap);
            //make it clickable
            imageView.setEnabled(true);

        } else {
            //set to zero if image is not there
            imageView.setTag("0");
        }

        // The view is shown either way; after a failure its tag holds "0" instead of the URL.
        imageView.setVisibility(View.VISIBLE);

        // imageNum 0 means no progress bar to hide. getIdentifier returns 0 for an unknown name,
        // and a missing view is ignored.
        if (imageNum!=0) {
            int resID = ctx.getResources().getIdentifier("pb_rev_pic_"+imageNum, "id", ctx.getPackageName());
            if (resID!=0) {
                try {
                    holderView.findViewById(resID).setVisibility(View.INVISIBLE);
                } catch (Exception ignore){

                }
            }
        }
    }

    static Bitmap download_Image(String url) {
        Bitmap bm;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            // decodeStream gives null for data it cannot decode, which onPostExecute handles like
            // a failed download.
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (IOException e) {
            Log.e("Hub", "Error getting the image from server : " + e.getMessage().toString());
            bm = null;
        }
        return bm;
    }

    /**
     * Read in onPostExecute, so set it before executing the task.
     */
    public void setImagenum(int imagenum) {
        this.imageNum=imagenum;
    }
}
