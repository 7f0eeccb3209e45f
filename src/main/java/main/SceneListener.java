/*
 * Declares a callback contract with two methods, each receiving an Event.
 */
package main;

import ui.widget.Event;

public interface SceneListener {

    public void handleEvent(Event event);

    public void handleAction(Event event);
}
