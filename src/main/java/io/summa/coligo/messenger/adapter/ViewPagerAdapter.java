/*
 * Supplies fragments and tab titles to a ViewPager from three collections filled together by
 * addFragment: a fragment map keyed by position, a title list, and a list of class-plus-arguments
 * records. getItem returns the fragment stored for a position. If there is none, it builds one
 * from the recorded class name and arguments and stores it. All three are indexed by the same
 * position, so tabs should be added only through addFragment.
 */
package io.summa.coligo.messenger.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import io.summa.coligo.messenger.LibAppApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class ViewPagerAdapter extends FragmentStatePagerAdapter  {
    private WeakHashMap<Integer, Fragment> mFragmentMap ;
    private List<String> mFragmentTitleList;
    private List<TabInfo> mTabInfoList;


    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
        this.mFragmentTitleList = new ArrayList<>();
        this.mFragmentMap = new WeakHashMap<>();
        this.mTabInfoList = new ArrayList<>();
    }


    @Override
    public Fragment getItem(int position) {

        if (mFragmentMap.get(position) == null){
            TabInfo info = mTabInfoList.get(position);
            // A new fragment is created by class name with the arguments recorded for this tab,
            // using the application context.
            mFragmentMap.put(position, Fragment.instantiate(LibAppApplication.getAppContext(), info.mClass.getName(), info.mArgs));
        }
        return mFragmentMap.get(position);
    }

    @Override
    public int getCount() {
        // The page count is the number of entries in the fragment map, not the length of the title
        // or tab lists.
        return mFragmentMap.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }

    public void addFragment(Fragment fragment, String title, Class<?> fragmentClass, Bundle args) {
        // The key is the current map size, so successive calls use 0, 1, 2 and so on, matching the
        // indexes of the two lists appended below.
        mFragmentMap.put(mFragmentMap.size(), fragment);
        mFragmentTitleList.add(title);
        TabInfo info = new TabInfo(fragmentClass, args);
        mTabInfoList.add(info);
    }

    static final class TabInfo {

        public final Class<?> mClass;
        public final Bundle mArgs;

        TabInfo(Class<?> fragmentClass, Bundle args) {
            mClass = fragmentClass;
            mArgs = args;
        }
    }

}
