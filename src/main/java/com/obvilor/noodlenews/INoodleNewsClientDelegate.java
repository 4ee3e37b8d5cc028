package com.obvilor.noodlenews;

import com.obvilor.noodlenews.promotion.Creative;

/**
 * The game's listener for what the SDK shows.
 */
public interface INoodleNewsClientDelegate {
    void willShowMoreGames();

    void didDismissMoreGames();

    void willShowCreative(Creative creative, boolean fullscreen);

    void didDismissCreative(Creative creative, boolean campaignEnd);
}
