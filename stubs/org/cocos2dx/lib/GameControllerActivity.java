// Stand-in for the Cocos2d-x engine's GameControllerActivity, the engine activity with game
// controller support; here it adds nothing to Cocos2dxActivity.
package org.cocos2dx.lib;

public class GameControllerActivity extends Cocos2dxActivity {
}
