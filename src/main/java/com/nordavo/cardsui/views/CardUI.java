package com.nordavo.cardsui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.nordavo.cardsui.R;
import com.nordavo.cardsui.objects.Card;

import java.util.ArrayList;

/**
 * A vertical list of cards. Cards are added with addCard and shown after refresh(), which builds
 * every card's view again through Card.getCardContent and puts it into an item_card frame.
 */
public class CardUI extends FrameLayout {

    /**
     * getItem reads mCards by the same position that getCount takes from mCardViews. This stays in
     * range because mCards only grows and mCardViews holds one view for each card present at the
     * last refresh().
     */
    private final ArrayList<Card> mCards = new ArrayList<Card>();
    /** Views built by the last refresh(), one per card, in the same order as mCards. */
    private final ArrayList<View> mCardViews = new ArrayList<View>();
    private final ListView mListView;
    private final CardsAdapter mAdapter;
    private boolean mSwipeable = false;

    public CardUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.cards_view, this);
        mListView = (ListView) findViewById(R.id.listView);
        mAdapter = new CardsAdapter();
        mListView.setAdapter(mAdapter);
    }

    public void setSwipeable(boolean swipeable) {
        mSwipeable = swipeable;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mListView.setOnScrollListener(listener);
    }

    /**
     * Adds a card at the end; it is shown after the next refresh().
     */
    public void addCard(Card card) {
        mCards.add(card);
    }

    /**
     * Builds the view of every card anew (so a card can change its look between refreshes) and
     * redraws the list, keeping the scroll position.
     */
    public void refresh() {
        // Every frame is built again, so views from the previous refresh are dropped rather than
        // reused.
        mCardViews.clear();
        for (Card card : mCards) {
            // Passing the list as parent with attachToRoot false gives the frame the list's layout
            // params without adding it, since a ListView rejects addView.
            View frame = LayoutInflater.from(getContext()).inflate(R.layout.item_card, mListView, false);
            ViewGroup content = (ViewGroup) frame.findViewById(R.id.cardContent);
            // If getCardContent hands back a view that is still inside an earlier frame, addView
            // throws IllegalStateException.
            content.addView(card.getCardContent(getContext()));
            mCardViews.add(frame);
        }
        // The list is told only after all views are built, so getCount and getView never see a
        // half-filled list.
        mAdapter.notifyDataSetChanged();
    }

    private class CardsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCardViews.size();
        }

        @Override
        public Object getItem(int position) {
            return mCards.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each card keeps its own view, so the list must not hand it to another position.
         */
        @Override
        public int getItemViewType(int position) {
            // With this type the recycler never puts the view in its scrap heap, so convertView
            // never carries another card's frame.
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored; the stored frame for this position is always returned.
            return mCardViews.get(position);
        }
    }
}
