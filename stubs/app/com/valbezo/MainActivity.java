// Stand-in for the game itself: the engine that runs files/game_data/init.lua is not rebuilt here.
package com.valbezo;

import android.app.Activity;

public class MainActivity extends Activity {
}
