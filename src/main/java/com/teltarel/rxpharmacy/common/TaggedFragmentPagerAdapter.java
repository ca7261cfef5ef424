/*
 * Manages pager pages as fragments in one FragmentManager. It batches each pager update's attach,
 * add and detach steps into a single transaction. instantiateItem and destroyItem open the
 * transaction lazily, and finishUpdate commits it at once and clears it. A fragment already in the
 * manager under the page's tag is reattached instead of created again. Subclasses supply
 * createFragment and may override getFragmentTag; tags must differ per position.
 */
package com.teltarel.rxpharmacy.common;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Pager adapter that adds each page's fragment under getFragmentTag(position), so the activity can
 * find it with findFragmentByTag. Pages that leave the screen are detached, not removed.
 */
public abstract class TaggedFragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    /**
     * Holds the transaction shared by the item calls of one update; it is null between updates.
     */
    private FragmentTransaction transaction;

    public TaggedFragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment createFragment(int position);

    protected String getFragmentTag(int position) {
        // For example, position 2 gives "rxpharmacy.PAGE_FRAG_TAG_2". These tags must not collide
        // with other fragments in the same manager.
        return "rxpharmacy.PAGE_FRAG_TAG_" + position;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        String tag = getFragmentTag(position);
        // The lookup runs first, so a page detached earlier is reused along with its state.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = createFragment(position);
            // The fragment is added into the container's id, so the container needs an id.
            transaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // Detaching tears down the fragment's view but keeps the fragment in the manager, so a
        // later tag lookup still finds it.
        transaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (transaction != null) {
            // Committing now makes fragment views exist before isViewFromObject runs. Allowing
            // state loss avoids an exception after state is saved. Clearing the field makes the
            // next update begin a fresh transaction.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // A page's view is the fragment's root view, which is null until the fragment creates it.
        return ((Fragment) object).getView() == view;
    }
}
