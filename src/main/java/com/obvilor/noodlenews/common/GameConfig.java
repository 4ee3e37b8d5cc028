package com.obvilor.noodlenews.common;

/**
 * The game's settings from the studio server's game details.
 */
public class GameConfig {
    public int secondsBetweenViews = 0;
    public boolean childDirected = false;
}
