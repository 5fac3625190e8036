/*
 * Stand-in for the handset maker's canvas base class, which can't be had. It is a plain
 * GameCanvas with the one constructor the game calls; everything else is GameCanvas's own.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class JavaMagicGameCanvas extends GameCanvas {
    protected JavaMagicGameCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }
}
