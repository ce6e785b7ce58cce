package com.ixtenix.talkingfriends.gui;

/**
 * A simple interface that validates if a set of points are in the bounds of this 
 * view, good for dealing with point information in screen co-ordinates of components 
 * that can overlap etc. 
 */
public interface BoundsChecker {
    
    /**
     * A validation method. 
     * <p/>
     * @return true, if the points sit inside the bounds of this view and false
     *          if they are outside the bounds. 
     */
    boolean contains(int x, int y, int w, int h);

}
