/*
 * Stand-in for the Unity engine's UnityPlayerActivity (not the engine): the plain Activity that a
 * Unity game's Activity extends. It shows an empty view where the engine would render the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new FrameLayout(this));
	}
}
