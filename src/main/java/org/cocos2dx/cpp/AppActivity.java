package org.cocos2dx.cpp;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's own activity: the cocos2d-x engine activity that BDActivity extends.
 */
public class AppActivity extends Cocos2dxActivity {
}
