package com.brivalor.tritonapp.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.tritonapp.R;
import com.brivalor.util.Assert;

import java.util.ArrayList;

/**
 * Implement a widget responsible to contain one or more nested widget(s).
 */
public abstract class WidgetPagerWidget extends Fragment implements Widget {

    private WidgetManager mNestedWidgetManager;
    private ViewPager mViewPager;
    private WidgetPagerAdapter mWidgetPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayout(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The pager is optional. Without it, no adapter is created, but the manager still tracks
        // the list and the selection.
        mViewPager = (ViewPager) view.findViewById(android.R.id.widget_frame);
        if (mViewPager != null) {
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int idx) {
                    if (mNestedWidgetManager != null) {
                        // Swipes go through the manager, which keeps the selection. Its selected
                        // listener then calls setCurrentItem with the same index.
                        mNestedWidgetManager.selectWidgetByIdx(idx);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create the widgetManager
        mNestedWidgetManager = new WidgetManager(getActivity(), savedInstanceState);

        // We need to listen for the widgetList change notification to update the adapter
        mNestedWidgetManager.addOnWidgetListChangedListener(new WidgetManager.OnWidgetListChangedListener() {
            @Override
            public void onWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetBundleList) {
                if(mWidgetPagerAdapter != null) {
                    mWidgetPagerAdapter.notifyDataSetChanged();
                }

                onNestedWidgetListChanged();
            }
        });

        mNestedWidgetManager.addOnWidgetSelectedListener(new WidgetManager.OnWidgetSelectedListener() {
            @Override
            public void onWidgetSelected(WidgetManager widgetManager, Bundle widgetBundle, int widgetIdx) {

                if(mViewPager != null) {
                    mViewPager.setCurrentItem(widgetIdx, true);
                }

                onNestedWidgetSelected(widgetIdx);
            }
        });

        if (mViewPager != null) {
            // The adapter reads this manager directly, so it sees a restored list right away.
            mWidgetPagerAdapter = new WidgetPagerAdapter(getActivity(), getChildFragmentManager(), mNestedWidgetManager);
            mViewPager.setAdapter(mWidgetPagerAdapter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mNestedWidgetManager != null) {
            mNestedWidgetManager.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        if (mNestedWidgetManager != null) {
            // After this, the getters fall back to null or 0, and page moves do nothing.
            mNestedWidgetManager.release();
            mNestedWidgetManager = null;
        }

        if (mViewPager != null) {
            // Clearing the adapter and listener leaves the pager holding no reference back to this
            // fragment or its manager.
            mViewPager.setAdapter(null);
            mViewPager.setOnPageChangeListener(null);
            mViewPager = null;
        }

        mWidgetPagerAdapter = null;

        super.onDestroyView();
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * Return the layout used to display the pager.
     * The layout MUST have a ViewPager object having ID android.R.id.widget_frame.
     */
    protected int getLayout() {
        return R.layout.tritonapp_widgetpager;
    }

    /**
     * Get the nestedWidgetManager object.
     */
    public WidgetManager getNestedWidgetManager() {
        return mNestedWidgetManager;
    }

    /**
     * Set the nested widget list
     */
    public void setNestedWidgetBundleList(ArrayList<Bundle> widgetBundleList) {
        if (mNestedWidgetManager != null) {
            mNestedWidgetManager.setWidgetList(widgetBundleList);
            // This always moves to the first page, replacing any selection kept by setWidgetList.
            // With an empty list, getSelectedWidget then returns null.
            mNestedWidgetManager.selectWidgetByIdx(0);
        }
    }

    /**
     * Return the first widget instance matching the provided bundle
     */
    public Widget findNestedWidget(Bundle widgetBundle) {

        Widget widgetInstance = null;

        if (widgetBundle != null) {
            String widgetId = widgetBundle.getString("Id");
            Assert.assertNotNull(widgetId);

            // The adapter tags each page with its "Id", so this finds the page fragment. It
            // returns null if that page was never instantiated.
            widgetInstance = (Widget) getChildFragmentManager().findFragmentByTag(widgetId);
        }

        return widgetInstance;
    }

    /**
     * Get the bundle of the page at the current position
     */
    public Bundle getSelectedPageWidgetBundle() {
        return (mNestedWidgetManager == null) ? null : mNestedWidgetManager.getSelectedWidget();
    }

    /**
     * Return the idx of the selected page
     */
    public int getSelectedPageIdx() {
        // With no manager this returns 0, the same as a real first page.
        return (mNestedWidgetManager == null) ? 0 : mNestedWidgetManager.getWidgetIdx();
    }

    /**
     * Return the number of pages
     */
    public int getPageCount() {
        return (mNestedWidgetManager == null) ? 0 : mNestedWidgetManager.getWidgetCount();
    }

    /**
     * Go to the specified page
     */
    public void goToPage(int pageIdx) {
        if(mNestedWidgetManager != null) {
            // Out-of-range requests are ignored. With 3 pages on index 2, goToNextPage asks for 3
            // and nothing happens.
            if(pageIdx >= 0 && pageIdx < mNestedWidgetManager.getWidgetCount()) {
                mNestedWidgetManager.selectWidgetByIdx(pageIdx);
            }
        }
    }

    /**
     * Go to the last page
     */
    public void goToLastPage() {
        // An empty list gives -1, which goToPage ignores.
        goToPage(getPageCount() - 1);
    }

    /**
     * Go to the next page (if available)
     */
    public void goToNextPage() {
        goToPage(getSelectedPageIdx() + 1);
    }

    /**
     * Go to the previous page (if available)
     */
    public void goToPreviousPage() {
        goToPage(getSelectedPageIdx() - 1);
    }

    /**
     * Called by the pager widget when a nested widget has been selected.
     */
    protected abstract void onNestedWidgetSelected(int idx);

    /**
     * Called by the pager widget when the nested widget list has changed.
     */
    protected abstract void onNestedWidgetListChanged();

    /**
     * Pager ViewAdapter
     */
    private static class WidgetPagerAdapter extends PagerAdapter {

        private FragmentTransaction mCurTransaction;
        private final WidgetManager mWidgetManager;
        private final Context mContext;
        private final FragmentManager mFragmentManager;


        public WidgetPagerAdapter(Context context, FragmentManager fm, WidgetManager nestedWidgetManager) {
            mContext = context;
            mFragmentManager = fm;
            mWidgetManager = nestedWidgetManager;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // One transaction batches every add, attach and detach of an update pass. finishUpdate
            // commits it.
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }

            // Create the instance or reuse a detached instance
            Bundle widgetBundle = mWidgetManager.getWidgetAtIdx(position);
            String fragmentTag = widgetBundle.getString("Id");
            Assert.assertNotNull(fragmentTag);

            // A page detached by destroyItem stays in the manager under its id tag. Re-attaching
            // it keeps its state instead of building a new instance.
            Fragment fragment = mFragmentManager.findFragmentByTag(fragmentTag);
            if (fragment != null) {
                mCurTransaction.attach(fragment);  // Attach a detached instance
            }
            else {
                // Instantiate the fragment object and add it to the container view.
                fragment = FragmentUtil.instantiateFromBundle(mContext, widgetBundle);
                mCurTransaction.add(container.getId(), fragment, fragmentTag);
            }

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }

            // The page is detached rather than removed, so instantiateItem can reuse it later.
            mCurTransaction.detach((Fragment) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (mCurTransaction != null) {
                // Allowing state loss lets paging continue after the state is saved. Executing at
                // once creates the page views before the pager calls isViewFromObject.
                mCurTransaction.commitAllowingStateLoss();
                mCurTransaction = null;
                mFragmentManager.executePendingTransactions();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return ((Fragment) object).getView() == view;
        }

        @Override
        public int getCount() {
            return mWidgetManager.getWidgetCount();
        }

        @Override
        public int getItemPosition(Object object) {

            // Determine if the item is still at the same position, by the "Id" tag of its page
            int widgetIdx = mWidgetManager.getWidgetIdxWithId(((Fragment) object).getTag());

            // If the item is no longer in the list, indicate that it need to be destroyed
            if (widgetIdx < 0) {
                // POSITION_NONE makes the pager call destroyItem for this page.
                widgetIdx = POSITION_NONE;
            }

            return widgetIdx;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            Bundle widgetBundle = mWidgetManager.getWidgetAtIdx(position);
            // "Label" holds a string resource id, and 0 means no title.
            int titleResId = widgetBundle.getInt("Label");

            return titleResId == 0 ? null : mContext.getResources().getString(titleResId);
        }
    }
}
