// Stand-in for the NavigationTabBar library, which is not served: a plain horizontal tab bar with the members the app calls.
package com.gigamole.navigationtabbar.ntb;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * One tab per model, each showing the model's icon. The selected tab shows the selected icon on
 * the model's colour. A click on a tab moves the ViewPager there, and the ViewPager's page
 * changes select the tab and reach the listener of setOnPageChangeListener; a click on the tab
 * already selected tells that listener onPageSelected again.
 */
public class NavigationTabBar extends LinearLayout implements ViewPager.OnPageChangeListener {

    private final ArrayList<Model> mModels = new ArrayList<>();
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private int mModelIndex = -1;

    public NavigationTabBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setModels(ArrayList<Model> models) {
        mModels.clear();
        mModels.addAll(models);
        removeAllViews();
        for (int i = 0; i < mModels.size(); i++) {
            final int index = i;
            // Each tab is an ImageView child with an equal share of the width, whereas the
            // library's NavigationTabBar draws all its tabs on a single View with no child views.
            ImageView tab = new ImageView(getContext());
            tab.setScaleType(ImageView.ScaleType.CENTER);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClick(index);
                }
            });
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            params.gravity = Gravity.CENTER;
            addView(tab, params);
        }
        updateTabs();
    }

    public void setViewPager(ViewPager viewPager, int index) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setCurrentItem(index, false);
        mModelIndex = index;
        updateTabs();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    private void onTabClick(int index) {
        if (index == mModelIndex) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(index);
            }
        } else if (mViewPager != null) {
            // The pager's onPageSelected then selects the tab.
            mViewPager.setCurrentItem(index, true);
        } else {
            mModelIndex = index;
            updateTabs();
        }
    }

    private void updateTabs() {
        for (int i = 0; i < getChildCount() && i < mModels.size(); i++) {
            Model model = mModels.get(i);
            ImageView tab = (ImageView) getChildAt(i);
            boolean selected = i == mModelIndex;
            tab.setSelected(selected);
            tab.setImageDrawable(selected && model.mSelectedIcon != null ? model.mSelectedIcon : model.mIcon);
            // Here the selected tab changes at once, whereas the library animates its pointer from
            // the old tab to the new one.
            if (selected) {
                tab.setBackgroundColor(model.mColor);
            } else {
                tab.setBackground(null);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mModelIndex = position;
        updateTabs();
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * A tab: its icon, the icon shown while selected, and its colour.
     */
    public static class Model {
        private final Drawable mIcon;
        private final Drawable mSelectedIcon;
        private final int mColor;

        Model(Builder builder) {
            mIcon = builder.mIcon;
            mSelectedIcon = builder.mSelectedIcon;
            mColor = builder.mColor;
        }

        public static class Builder {
            private final Drawable mIcon;
            private final int mColor;
            private Drawable mSelectedIcon;

            public Builder(Drawable icon, int color) {
                mIcon = icon;
                mColor = color;
            }

            public Builder selectedIcon(Drawable selectedIcon) {
                mSelectedIcon = selectedIcon;
                return this;
            }

            public Model build() {
                return new Model(this);
            }
        }
    }
}
