package com.nordavo.cardsui.objects;

import android.content.Context;
import android.view.View;

/**
 * One card of a {@link com.nordavo.cardsui.views.CardUI}. The list puts the view returned by
 * getCardContent into its card frame and asks for a new one on every refresh.
 */
public abstract class Card {

    public Card() {
    }

    public Card(String title) {
    }

    /**
     * Builds the card's content view; called again each time the list is refreshed.
     */
    public abstract View getCardContent(Context context);
}
