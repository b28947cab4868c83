/*
 * Contract for a view that holds a text and can play an animation of it.
 */
package com.alroto.handheld.ui.view;

public interface TextAnimationView {
    void setText (String text);
    String getText();
    void play();
}
