package com.dordeto.weather.forecast.radar.weather.customview;

import androidx.viewpager.widget.ViewPager;

import com.dordeto.weather.forecast.radar.MainActivity;
import com.dordeto.weather.forecast.radar.adapter.LocationPagerAdapter;
import com.dordeto.weather.forecast.radar.custom.CustomViewPager;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.pro.R;

import java.util.ArrayList;

/**
 * Page listener of the home pager. It puts the selected address in the toolbar, hands the address
 * to the page, and closes the wrap-around loop: the copies at page 0 and page count+1 are swapped
 * for the real pages (count and 1) as soon as the swipe settles.
 */
public class PagerIndicatorListener extends ViewPager.SimpleOnPageChangeListener {
    private final CustomViewPager viewPager;
    private final LocationPagerAdapter pagerAdapter;
    /**
     * The pager's own address list, held by reference, so refills done by MainActivity are seen
     * here.
     */
    private final ArrayList<Address> addresses;

    public PagerIndicatorListener(CustomViewPager viewPager, LocationPagerAdapter pagerAdapter,
                                  ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.pagerAdapter = pagerAdapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageSelected(int position) {
        Address address = addresses.get(pagerAdapter.getRealPosition(position));
        String title = address.getFormatted_address();
        // The detected location may still be unnamed; it is shown under the generic label.
        if ((title == null || title.isEmpty()) && address.isCurrentAddress) {
            title = viewPager.getContext().getString(R.string.txt_current_location);
        }
        MainActivity.getInstance().setToolbarTitle(title);

        int count = pagerAdapter.getAddressCount();
        if (count > 1 && (position == 0 || position == count + 1)) {
            // A wrap-around copy only needs its address; the real page is selected when the
            // swipe settles.
            pagerAdapter.setFragmentAddress(position);
        } else {
            pagerAdapter.updateAdjacentFragments(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            return;
        }
        int count = pagerAdapter.getAddressCount();
        if (count <= 1) {
            return;
        }
        int current = viewPager.getCurrentItem();
        if (current == 0) {
            viewPager.setCurrentItem(count, false);
        } else if (current == count + 1) {
            viewPager.setCurrentItem(1, false);
        }
    }
}
