package com.dordeto.weather.forecast.radar.adapter;

import android.os.Parcelable;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dordeto.weather.forecast.radar.fragments.HomeFragment;
import com.dordeto.weather.forecast.radar.models.location.Address;

import java.util.ArrayList;

/**
 * Pager with wrap-around. When there is more than one address, it adds a copy of the last address
 * at page 0 and a copy of the first at page count+1, so swiping can loop.
 */
public class LocationPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Address> addresses;

    SparseArray<Fragment> fragments = new SparseArray<>();

    // constructor
    public LocationPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        // Gan ds address
        this.addresses = addresses;

        // Gan mang rong neu ds address null
        if (this.addresses == null)
            this.addresses = new ArrayList<>();

        // reset the fragments
        resetFragments();
    }

    /**
     * Seeds one empty slot per page. With 3 addresses that gives 5 slots; with 1 or 0 addresses
     * there are no extra pages.
     */
    private void resetFragments() {
        fragments.clear();

        // Noi 2 trang 1 trang dau va 1 trang cuoi
        int count = addresses.size();
        if (count > 1)
            count += 2;

        //khoi tao 1 list fragment
        for (int i = 0; i < count; i++) {
            fragments.put(i, null);
        }
    }

    // lay fragment tai vi tri
    @Override
    public Fragment getItem(int position) {
        // Chuyen gia tri position ve i hien tai
        int realPos = getRealPosition(position);

        // khoi tao doi tuong Home Fragment
        if (fragments.get(position) == null) {
            // Page 1, the first real address, is created without a refresh request; every other
            // page asks for one.
            boolean shouldRefresh = (position != 1);
            HomeFragment fragment = HomeFragment.newInstance(addresses.get(realPos), shouldRefresh, realPos);
            fragments.put(position, fragment);
        }

        return fragments.get(position);
    }

    // Tra ve so viewpager cho 1 fragment hien tai
    public int getRealPosition(int position) {
        int realPos = addresses.size();
        if (position == 0) {
            realPos -= 1;
        } else if (position == realPos + 1) {
            realPos = 0;
        } else {
            realPos = position - 1;
        }
        return realPos;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    // lay so luong trang cho tung fragment
    @Override
    public int getCount() {
        int count = addresses.size();
        if (count > 1) {
            count += 2;
        }
        return count;
    }

    // ghi lai gia tri fragment hien tai
    public void updateAdjacentFragments(int position) {
        int realPos;
        boolean animate = false;
        int count = addresses.size();

        if (position == 0) {
            realPos = count - 1;
        } else if (position == count + 1) {
            realPos = 0;
        } else {
            realPos = position - 1;
            animate = true;
        }

        if (fragments.get(position) != null && animate) {
            HomeFragment fragment = ((HomeFragment) fragments.get(position));
            // The second argument is true only for the first address.
            fragment.setAddress(addresses.get(realPos), (realPos == 0));
            fragment.showAds();
        }
    }

    // gan address cho fragment
    public void setFragmentAddress(int position) {
        int realPos;
        int count = addresses.size();
        if (position == 0) {
            realPos = count - 1;
        } else if (position == count + 1) {
            realPos = 0;
        } else {
            realPos = position - 1;
        }
        if (fragments.get(position) != null) {
            ((HomeFragment) fragments.get(position)).setAddress(addresses.get(realPos), (realPos == 0));
        }
    }

    public int getAddressCount() {
        if (addresses == null)
            return 0;

        return addresses.size();
    }

    /**
     * The page already built at this pager position, or null; unlike getItem it never creates one.
     */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    /**
     * Every page is rebuilt on notifyDataSetChanged, so a page never keeps an address from before
     * refreshData.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Called after the shared address list was refilled in place: the page slots follow the new
     * size, the pager rebuilds its pages, and the rebuilt page on screen (the pager's primary item)
     * loads the weather of the address now at its position; the others load when selected, as
     * every page does, so only the page on screen sets the background.
     */
    public void refreshData() {
        resetFragments();
        notifyDataSetChanged();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.valueAt(i);
            if (fragment != null && fragment.getView() != null && fragment.getUserVisibleHint()) {
                setFragmentAddress(fragments.keyAt(i));
            }
        }
    }

    // lam moi fragment
    public void refreshFragment(int position) {
        boolean animate = false;
        int count = addresses.size();

        if (position != 0 && position != count + 1) {
            animate = true;
        }
        if (fragments.get(position) != null && animate) {
            HomeFragment fragment = ((HomeFragment) fragments.get(position));
            fragment.showAds();
        }
    }
}
