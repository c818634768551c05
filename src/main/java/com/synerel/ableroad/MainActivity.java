package com.synerel.ableroad;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.synerel.ableroad.classes.MainFragmentCallbacks;
import com.synerel.ableroad.classes.Review;
import com.synerel.ableroad.fragments.BaseSearchFragment;
import com.synerel.ableroad.fragments.BusinessesDialog;
import com.synerel.ableroad.fragments.NearbyFragment;
import com.synerel.ableroad.fragments.SearchFragment;
import com.synerel.ableroad.utils.SettingsHelper;

/**
 * Main screen: the Search and Nearby pages under action bar tabs. The pages report their depth
 * through MainFragmentCallbacks, which decides the Up button and the map, add, edit and share
 * items; those items and Up are handled by the page shown.
 */
public class MainActivity extends ActionBarActivity implements ActionBar.TabListener,
		MainFragmentCallbacks, SettingsHelper.SettingsChangeCallback, BusinessesDialog.BusinessesCallback {

	private static final int REQ_SETTINGS = 22;

	private ViewPager mViewPager;
	private BaseSearchFragment[] mPages = new BaseSearchFragment[2];
	private int mDepth;
	private boolean mIsEditMode, mShowShare, mShowAddEdit, mAddEditEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		AbleRoadApplication.getSettingsHelper().setCallBack(this);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
		actionBar.addTab(actionBar.newTab().setText(R.string.title_search).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.title_nearby).setTabListener(this));
	}

	private BaseSearchFragment currentPage() {
		return mPages[mViewPager.getCurrentItem()];
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean addEdit = mDepth == 2 || (mDepth == 3 && mShowAddEdit);
		menu.findItem(R.id.action_map).setVisible(mDepth == 1);
		menu.findItem(R.id.action_add).setVisible(addEdit && !mIsEditMode).setEnabled(mAddEditEnabled);
		menu.findItem(R.id.action_edit).setVisible(addEdit && mIsEditMode).setEnabled(mAddEditEnabled);
		menu.findItem(R.id.action_share).setVisible(mDepth == 3 && mShowShare);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			startActivityForResult(new Intent(this, SettingsActivity.class), REQ_SETTINGS);
			return true;
		case R.id.action_instant_review:
			if (AbleRoadApplication.getLongitude() != 0) {
				BusinessesDialog dialog = new BusinessesDialog();
				dialog.setCallBack(this);
				dialog.show(getSupportFragmentManager(), "businesses");
			} else {
				AbleRoadApplication.showLocationNotFoundDialog(this);
			}
			return true;
		default:
			// map, add, edit, share and Up go on to the page shown
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		if (currentPage() != null) {
			currentPage().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		mViewPager.setCurrentItem(tab.getPosition());
		BaseSearchFragment page = currentPage();
		mShowShare = false;
		mShowAddEdit = false;
		onPageChange(page != null ? page.pager : 0, page != null && page.isEditMode);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (mPages[tab.getPosition()] != null) {
			mPages[tab.getPosition()].onTabChanged();
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageChange(int position, boolean isEditMode) {
		mDepth = position;
		mIsEditMode = isEditMode;
		if (position < 3) {
			mShowShare = false;
			mShowAddEdit = false;
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(position > 0);
		supportInvalidateOptionsMenu();
	}

	@Override
	public void showHideShare(boolean show) {
		mShowShare = show;
		supportInvalidateOptionsMenu();
	}

	@Override
	public void showAddEdit(boolean show) {
		mShowAddEdit = show;
		supportInvalidateOptionsMenu();
	}

	@Override
	public void enableDisableAddEdit(boolean enable) {
		mAddEditEnabled = enable;
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onSettingsChanged() {
		for (BaseSearchFragment page : mPages) {
			if (page != null && page.getView() != null) {
				page.onSettingsChanged();
			}
		}
	}

	@Override
	public void onSelect(Review selected, boolean isEditMode) {
		Intent intent = new Intent(this, InstantReviewActivity.class);
		intent.putExtra("Review", selected);
		intent.putExtra("isEditMode", isEditMode);
		startActivity(intent);
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return position == 0 ? new SearchFragment() : new NearbyFragment();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			mPages[position] = (BaseSearchFragment) super.instantiateItem(container, position);
			return mPages[position];
		}

		@Override
		public int getCount() {
			return mPages.length;
		}
	}
}
