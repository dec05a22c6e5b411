/*
 * Builds the voucher screen: a view pager holding two pages, new vouchers first and used vouchers
 * second, and a tab strip bound to that pager so that tapping a tab and swiping stay in step. The
 * pager's pages are kept by this fragment's child fragment manager, and the adapter creates a new
 * tab fragment for a page each time it asks getItem for one.
 */
package com.beldevio.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Two tabs: "New" (TabVoucher) and "Used" (TabVoucherUsed).
 */
public class FragmentVoucher extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is given no parent, so it takes no layout parameters from the
        // container; the returned view is then attached by the fragment manager.
        View view = inflater.inflate(R.layout.frag_voucher_tabs, null);
        getActivity().setTitle("Voucher");

        ViewPager voucherPager = view.findViewById(R.id.voucher_pager);
        // Only the shown tab is resumed, so each tab fetches its list when it is shown
        voucherPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                // This must match getItem and getPageTitle, where position 0 is the new-vouchers
                // page and any other position falls through to the used-vouchers page.
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new TabVoucher() : new TabVoucherUsed();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "New" : "Used";
            }
        });
        TabLayout voucherTabs = view.findViewById(R.id.voucher_tabs);
        // setupWithViewPager reads the tab labels from getPageTitle, so the adapter has to be set
        // on the pager before this call.
        voucherTabs.setupWithViewPager(voucherPager);
        return view;
    }
}
