/*
 * Turns a mixed list of section headers and typed entries into list rows. getView picks a layout
 * from whether the item is a section and, for entries, from its type code: 0 an outside review
 * summary with address and review count, 1 a category rating row, 2 and 3 a user review, 4 a strip
 * of three review photos. Each image view first gets a rounded built-in placeholder and is tagged
 * with its picture address before a download task is started on it. Thumbs-up taps go to the
 * callback given to setCallback, which must be set before such a row can be clicked.
 */
package com.synerel.ableroad.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synerel.ableroad.R;
import com.synerel.ableroad.classes.EntryItem;
import com.synerel.ableroad.classes.Item;
import com.synerel.ableroad.classes.SectionItem;
import com.synerel.ableroad.jsonfunctions.JSONfunctions;
import com.synerel.ableroad.utils.DownloadImagesTask;
import com.synerel.ableroad.utils.DownloadRevImagesTask;
import com.synerel.ableroad.utils.ImageUploadUtils;
import com.synerel.ableroad.utils.Utils;

import java.util.ArrayList;

/**
 * Each getView call inflates a new layout and ignores convertView, so rows of different types
 * never share a recycled view.
 */
public class EntryAdapter extends ArrayAdapter<Item>{

	private Context context;
	private ArrayList<Item> items;
	private LayoutInflater vi;
	private Bitmap defaultImg;
	/**
	 * Holds only the reviewer-likes view of the most recently built review row, since each type 2
	 * or 3 row overwrites it.
	 */
	private TextView txtReviewerLikes;
	/**
	 * Static, so it is shared by all adapters and emptied whenever any adapter is constructed;
	 * getView adds each type 2 or 3 entry once, using contains to skip entries already present.
	 */
	private static ArrayList<EntryItem> reviews;
	/**
	 * When true, category rows rated zero still get the clickable background and select button;
	 * when false they are made non-clickable.
	 */
	private boolean withSelectOnZero;
	public EntryAdapter(Context context,ArrayList<Item> items,boolean withSelectOnZero) {
		super(context, 0, items);
		reviews = new ArrayList<EntryItem>();
		this.context = context;
		this.items = items;
		this.withSelectOnZero = withSelectOnZero;
		vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * Forwards the click unchanged; the clicked layout's tag is the entry's own id set in getView,
	 * so the callback can tell which review was tapped.
	 */
	View.OnClickListener thumbsUpListner = new View.OnClickListener() {  
        
		@Override
        public void onClick(View v) {
            thumbsUpCallback.onThumbsUpButtonClick(v);  
        }
    };
    
	/**
	 * A null item returns convertView unchanged, and so does an entry type outside 0 to 4, because
	 * no case assigns v.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final Item i = items.get(position);
		if (i != null) {
			if(i.isSection()){
				SectionItem si = (SectionItem)i;
				v = vi.inflate(R.layout.list_item_section, null);
				
				v.setOnClickListener(null);
				v.setOnLongClickListener(null);
				v.setLongClickable(false);
				
				// A section with an empty title but a non-empty subtitle shows the subtitle at
				// 12sp; otherwise the title is shown, even if it is empty.
				if (si.getTitle().length()==0 && si.getSubTitle().length()>0)
				{
					final TextView sectionView = (TextView) v.findViewById(R.id.list_item_section_text);
					sectionView.setText(si.getSubTitle());
					sectionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); 
				}
				else
				{
					final TextView sectionView = (TextView) v.findViewById(R.id.list_item_section_text);
					sectionView.setText(si.getTitle());
				}
			}else{
				final EntryItem ei = (EntryItem)i;
				int rating;
				switch( ei.getType()){
				case 2:	
					if(!reviews.contains(ei))
						reviews.add(ei);
					v = vi.inflate(R.layout.reviews_list_item, null);
					// The tag joins the type with the first six characters of the entry's own id,
					// e.g. "2_abcdef"; an id shorter than six characters makes subSequence throw.
					v.setTag(""+ei.getType()+"_"+ei.getOurId().subSequence(0, 6));
					v.setBackgroundResource(getBgType(ei.getBGType(),false,true));
					TextView txtLikes = (TextView) v.findViewById(R.id.txt_review_likes);
					txtLikes.setText(""+ei.getReviewLikes());
					txtReviewerLikes = (TextView) v.findViewById(R.id.txt_reviewer_likes);
					txtReviewerLikes.setText(""+ei.getReviewerLikes());
					// Tagging with the reviewer id lets a handler of this view tell which reviewer
					// the count belongs to.
					txtReviewerLikes.setTag(ei.getReviewerId());
					txtReviewerLikes.setContentDescription(ei.getReviewerLikes() + " reviewer thumbs up");
					setRankImg(ei.getReviewerLikes(),(ImageView) v.findViewById(R.id.iv_rank));
					LinearLayout thumbsUp = (LinearLayout) v.findViewById(R.id.lin_thumbs_up);
					thumbsUp.setTag(ei.getOurId());
					thumbsUp.setContentDescription("thumbs up button "+ ei.getReviewLikes() + " thumbs up");
					thumbsUp.setOnClickListener(thumbsUpListner);
					
					TextView userName	= (TextView)v.findViewById(R.id.review_username);
					userName.setText(ei.getReviewerName());
					TextView date = (TextView) v.findViewById(R.id.txt_review_date);
					date.setText(ei.getLastEditedDate());

					TextView revtxt = (TextView)v.findViewById(R.id.review_text);
					revtxt.setText(Html.fromHtml(ei.getReviewText()));
					ImageView imageView = (ImageView) v.findViewById(R.id.reviewer_image);

					// Decoded again for every row; the rounded copy stays visible until the
					// download task replaces it using the address in the view's tag.
					defaultImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.anonymus);
					try {
						Bitmap img =  Utils.getRoundedCornerBitmap(defaultImg);
						imageView.setImageBitmap(img);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					java.net.URL url = ei.getPhotoURL();
					imageView.setTag(url.toString());
					DownloadImagesTask task = new DownloadImagesTask();
					task.execute(imageView);					

					ImageView stars = (ImageView) v.findViewById(R.id.review_overall_stars);

					if( stars != null){
						stars.setContentDescription( ei.getRating() + "stars");
						// The rating is scaled to tenths to pick a drawable by name: 3.5 gives 35
						// and the resource "ar_star35"; values below 0 or above 5 fall back to
						// ar_star0.
						rating = (int) (ei.getRating() * 10);

						if( rating < 0 || rating > 50){
							rating = 0;	
						}
						String imgUri = "drawable/" +"ar_star"+ rating;

						// getIdentifier returns 0 when no drawable has the built name.
						int imageResource = context.getResources().getIdentifier(imgUri, null, context.getPackageName());
						stars.setImageResource(imageResource);
					}
					break;
				// Filled like type 2, but with the rectangle layout, a tag built from getId
				// instead of the shortened own id, no getBgType background, and the row's own
				// click handling cleared.
				case 3:	
					if(!reviews.contains(ei))
						reviews.add(ei);

					v = vi.inflate(R.layout.single_review_rectangle, null);
					v.setTag(""+ei.getType()+"_"+ei.getId());
					v.setOnClickListener(null);
					v.setOnLongClickListener(null);
					v.setLongClickable(false);
					
					txtLikes = (TextView) v.findViewById(R.id.txt_review_likes);
					txtLikes.setText(""+ei.getReviewLikes());
					txtReviewerLikes = (TextView) v.findViewById(R.id.txt_reviewer_likes);
					txtReviewerLikes.setText(""+ei.getReviewerLikes());
					txtReviewerLikes.setTag(ei.getReviewerId());
					txtReviewerLikes.setContentDescription(ei.getReviewerLikes() + " reviewer thumbs up");
					setRankImg(ei.getReviewerLikes(),(ImageView) v.findViewById(R.id.iv_rank));
					thumbsUp = (LinearLayout) v.findViewById(R.id.lin_thumbs_up);
					thumbsUp.setTag(ei.getOurId());
					thumbsUp.setContentDescription("thumbs up button "+ ei.getReviewLikes() + " thumbs up");
					thumbsUp.setOnClickListener(thumbsUpListner);
				
					
					userName	= (TextView)v.findViewById(R.id.review_username);
					userName.setText(ei.getReviewerName());
					date = (TextView) v.findViewById(R.id.txt_review_date);
					date.setText(ei.getLastEditedDate());

					revtxt = (TextView)v.findViewById(R.id.review_text);
					revtxt.setText(Html.fromHtml(ei.getReviewText()));
					imageView = (ImageView) v.findViewById(R.id.reviewer_image);

					defaultImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.anonymus);
					try {
						Bitmap img =  Utils.getRoundedCornerBitmap(defaultImg);
						imageView.setImageBitmap(img);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					url = ei.getPhotoURL();
					imageView.setTag(url.toString());
					task = new DownloadImagesTask();
					task.execute(imageView);

					stars = (ImageView) v.findViewById(R.id.review_overall_stars);
					if( stars != null){
						stars.setContentDescription( ei.getRating() + "stars");
						rating = (int) (ei.getRating() * 10);

						if( rating < 0 || rating > 50){
							rating = 0;	
						}
						String imgUri = "drawable/" +"ar_star"+ rating;
						int imageResource = context.getResources().getIdentifier(imgUri, null, context.getPackageName());
						stars.setImageResource(imageResource);

					}
					break;

				// The tag is the fixed "0_0", so every type 0 row carries the same tag.
				case 0: 
					v = vi.inflate(R.layout.yelp_review, null);
					v.setTag("0_0");
					ImageView resultImage = (ImageView) v.findViewById(R.id.result_image);
					
					defaultImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_yelp);
					try {
						Bitmap img =  Utils.getRoundedCornerBitmap(defaultImg);
						resultImage.setImageBitmap(img);
					}
					catch (Exception e) {
						e.printStackTrace();
					}

					// If reading the photo address or starting the download throws, only a warning
					// is logged and the rounded placeholder logo stays.
					try{
						resultImage.setTag(ei.getPhotoURL().toString());
						DownloadImagesTask yelpsTask = new DownloadImagesTask();
						yelpsTask.execute(resultImage);
					}
					catch (Exception e){
						Log.w("Base Search", "get image failure");
					}

					TextView txtReviewsCount = (TextView) v.findViewById(R.id.txt_single_red_reviews_count);
					txtReviewsCount.setText(""+ei.getYelpReviewCount());

					TextView txtAddress = (TextView) v.findViewById(R.id.txt_single_red_address);
					txtAddress.setText(ei.getDisplay_address());

					stars = (ImageView) v.findViewById(R.id.img_single_red_stars);
					if( stars != null){
						// A zero rating is written as "0" rather than the float text "0.0".
						stars.setContentDescription( "Yelp " +(ei.getRating()==0 ? "0" :ei.getRating()) +"stars");
						rating = (int)(ei.getRating() * 10);
						if( rating < 0 || rating > 50){
							rating = 0;	
						}
						// Uses the "stars" drawable family instead of "ar_star", with the same
						// tenths naming and 0 to 50 bounds.
						String	imgUri = "drawable/" +"stars"+ rating;
						int imageResource = context.getResources().getIdentifier(imgUri, null, context.getPackageName());
						stars.setImageResource(imageResource);
					}	
					break;

				case 1: 
					v = vi.inflate(R.layout.disability_stars_list_item, null);
					v.setTag(ei.getType()+"_"+ei.getId());
					TextView text = (TextView) v.findViewById(R.id.txt_disability_category);
					TextView noRating = (TextView) v.findViewById(R.id.txt_disability_Not_Rated);
					if( text != null) {
						text.setText( ei.getTitle() );
						text.setContentDescription(ei.getTitle());
						
					}
					text.setTag(ei.getId());

					stars = (ImageView) v.findViewById(R.id.ar_disability_stars);
					if (stars != null) {					
						rating = (int) (ei.getRating() * 10);
						
						// Rows with a nonzero rating, or all rows when withSelectOnZero is set,
						// get the clickable background; otherwise the select button is hidden,
						// click handling is cleared and the stars are tagged 0.
						if (this.withSelectOnZero || rating != 0)
						{
							v.setBackgroundResource(getBgType(ei.getBGType(), false, true));
						}
						else 
						{
							v.findViewById(R.id.btn_select).setVisibility(View.GONE);
							v.setBackgroundResource(getBgType(ei.getBGType(), false, false));
							stars.setTag(0);
							v.setOnClickListener(null);
							v.setOnLongClickListener(null);
							v.setLongClickable(false);
						}

						// A positive rating shows the select button and the star image, spoken in
						// tenths, e.g. 35 as "3.5 stars"; zero or negative ratings make the stars
						// invisible, keeping their space, and show the not-rated label instead.
						if(rating > 0){
							
								v.setEnabled(true);
								v.findViewById(R.id.btn_select).setVisibility(View.VISIBLE);
								stars.setContentDescription(rating / 10.0F +" stars");
								if( rating < 0 || rating > 50){
									rating = 0;	
								}
								String imgUri = "drawable/" +"ar_star"+ rating;
								int imageResource = getContext().getResources().getIdentifier(imgUri, null, getContext().getPackageName());
								stars.setImageResource(imageResource);
							
						}
						else{							
							stars.setVisibility(View.INVISIBLE);
							noRating.setVisibility(View.VISIBLE);
						}
					}
					break;
				// Tagged "4_0"; setUpImages first shows the progress bars and hides the three
				// image views, then setReviewImages starts one download per slot keyed by the
				// entry's own id.
				case 4: v = vi.inflate(R.layout.review_imgs, null);
				v.setTag(""+ei.getType()+"_"+0);
				v.setBackgroundResource(getBgType(ei.getBGType(),false,false));
				setUpImages(v);
				setReviewImages(v,ei.getOurId());
				
				break;
				}
			}
		}
		return v;
	}

	
	/**
	 * Maps a reviewer's like count to a rank badge using the thresholds 5, 10, 20, 50 and 100; for
	 * example 7 likes shows pro_30_3 and 100 or more shows fame_30.
	 */
	private void setRankImg(int likes,ImageView iv) {
		if(likes<5){
			iv.setImageResource(R.drawable.rook_30_3);
		}else if(likes<10){
			iv.setImageResource(R.drawable.pro_30_3);
		}else if(likes<20){
			iv.setImageResource(R.drawable.vet_30_3);
		}else if(likes<50){
			iv.setImageResource(R.drawable.mvp_30_3);
		}else if(likes<100){
			iv.setImageResource(R.drawable.fame_30_3);
		}else{
			iv.setImageResource(R.drawable.fame_30);
		}		
	}

	/**
	 * Receives the tapped thumbs-up layout, whose tag holds the review's own id.
	 */
	public interface ThumbsUpCallback {
    	void onThumbsUpButtonClick(View v);
    }
	private ThumbsUpCallback thumbsUpCallback;
	
	public void setCallback(ThumbsUpCallback cb) {
		thumbsUpCallback = cb;
    }
	
	/**
	 * Fetches the response text for the given address through JSONfunctions and logs it; any
	 * exception is shown in a long toast and turned into the string "Error", so callers must
	 * compare against that value instead of catching.
	 */
	protected String doLike(String url) {
		String stringfromURL;
		try{
			stringfromURL = JSONfunctions.getStringfromURL(getContext(), url);
			Log.w("Do Like", "result " + stringfromURL);
		}catch(Exception e){
			Toast.makeText(getContext(), "Error " + e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
			stringfromURL="Error";
		}
		return stringfromURL;
	}
	
	/**
	 * Casts the tag to String, so every view given this listener must carry a String tag, as
	 * downloadRevImg sets.
	 */
	protected View.OnClickListener imageClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String s = (String) v.getTag();

			// a tag of "0" marks an image slot without a picture
			if (!s.equals("0")){
				Log.w("IMGS" , "click img " + s);
				ImageUploadUtils.showImagePreview(v, context, false);
			}
		}
	};
	
	/**
	 * Attaches the preview click listener to all three photo slots and starts each slot hidden
	 * behind a visible progress bar.
	 */
	private void setUpImages(View v){
		ImageView mImage1View = (ImageView) v.findViewById(R.id.iv_rev_pic_1);
		mImage1View.setOnClickListener(imageClickListener);
		ImageView mImage2View = (ImageView) v.findViewById(R.id.iv_rev_pic_2);
		mImage2View.setOnClickListener(imageClickListener);
		ImageView mImage3View = (ImageView) v.findViewById(R.id.iv_rev_pic_3);
		mImage3View.setOnClickListener(imageClickListener);
		ProgressBar pb1 = (ProgressBar) v.findViewById(R.id.pb_rev_pic_1);
		ProgressBar pb2 = (ProgressBar) v.findViewById(R.id.pb_rev_pic_2);
		ProgressBar pb3 = (ProgressBar) v.findViewById(R.id.pb_rev_pic_3);
		pb1.setVisibility(View.VISIBLE);
		pb2.setVisibility(View.VISIBLE);
		pb3.setVisibility(View.VISIBLE);
		mImage1View.setVisibility(View.INVISIBLE);
		mImage2View.setVisibility(View.INVISIBLE);
		mImage3View.setVisibility(View.INVISIBLE);
		
	}
	
	/**
	 * One placeholder bitmap is decoded and shared by the three slot downloads.
	 */
	private void setReviewImages(View v, String oId) {
		Bitmap defaultImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.cam2);
		downloadRevImg(v, 1, oId, defaultImg);
		downloadRevImg(v, 2, oId, defaultImg);
		downloadRevImg(v, 3, oId, defaultImg);
	}

	private void downloadRevImg(View v, int num, String oId, Bitmap defaultImg) {
		DownloadRevImagesTask task = new DownloadRevImagesTask(context,v);
		try{
			Bitmap defRevImg =  Utils.getRoundedCornerBitmap(defaultImg);
			// The slot view is looked up by resource name, so slot numbers 1 to 3 map to
			// iv_rev_pic_1 to iv_rev_pic_3.
			int id = context.getResources().getIdentifier("iv_rev_pic_"+num, "id", context.getPackageName());
			ImageView imv = (ImageView) v.findViewById(id);
			imv.setImageBitmap(defRevImg);		
			// Disabled while the placeholder shows; the view's tag is set to a picture address
			// built from the entry id and slot number, and the task is given the slot number
			// before it runs.
			imv.setEnabled(false);
			String tag = String.format("https://app.example/images/reviews/%s_%s.jpg", ""+oId,""+num);
			imv.setTag(tag);
			task.setImagenum(num);
			task.execute(imv);	
			
		}
		catch (Exception e) {
			// A failure here, such as a missing slot view, is only printed, and the other slots
			// still start their downloads.
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Picks a background from a position code whose drawables are named r_, r_top_, r_bottom_ and
	 * r_mid_ for 0 to 3, plus wide and clickable flags; e.g. type 1, not wide, enabled gives
	 * r_top_bg_clickable, and any other type returns 0. getView only passes isWide as false.
	 */
	private int getBgType(int type, boolean isWide, boolean isEnabled){
		switch (type) {
		case 0:
			if ( isWide && isEnabled) {
				return R.drawable.r_w_bg_clickable;
			}
			else if ( isWide && !isEnabled){
				return R.drawable.r_wide_bg;
			}
			else if ( !isWide&& isEnabled) {
				return R.drawable.r_bg_clickable;
				
			}
			else if ( !isWide && !isEnabled){
				return R.drawable.r_bg;
			}
			break;
		case 1:
			if ( isWide && isEnabled) {
				
				return R.drawable.r_top_w_bg_clickable;
			}
			else if ( isWide && !isEnabled){
				return R.drawable.r_top_wide_bg;
			}
			else if (!isWide && isEnabled) {
				return R.drawable.r_top_bg_clickable;
			}
			else if ( !isWide && !isEnabled){
				return R.drawable.r_top_bg;
			}
			break;

		case 2: 
			if ( isWide && isEnabled) {			
				return R.drawable.r_bottom_w_bg_clickable;
			}
			else if ( isWide && !isEnabled){
				return R.drawable.r_bottom_wide_bg_;
			}
			else if (!isWide && isEnabled) {
				return R.drawable.r_bottom_bg_clickable;
			}
			else if ( !isWide && !isEnabled){
				return R.drawable.r_bottom_bg;
			}
			break;

		case 3: 
			if ( isWide && isEnabled) {			
				return R.drawable.r_mid_w_bg_clickable;
			}
			else if ( isWide && !isEnabled){
				return R.drawable.r_mid_wide_bg;
			}
			else if (!isWide && isEnabled) {
				return R.drawable.r_mid_bg_clickable;
			}
			else if ( !isWide && !isEnabled){
				return R.drawable.r_mid_bg;
			}
			break;
		}
		return 0;

	}


}
