package gui;

import tasks.WpTask;

/**
 * The main window as the content panel, the panels and the tasks see it: it runs tasks through
 * its process manager, shows a status text, holds the content panel and builds the menus.
 */
public interface MainFrameInterface {

    /**
     * Starts the task, if the process manager has a free slot (only one simulation at a time).
     */
    void addProcess(WpTask t, boolean simprocess);

    void setStatusText(String txt);

    /**
     * Puts the content panel into the window; it also becomes the listener of the menu items.
     */
    void setContentPanelSWAP(ContentPanel cp);

    ContentPanel getContentPanelSWAP();

    /**
     * Adds a menu; items and commands are comma lists matched by position, "_" is a separator.
     */
    void addMenuButton(String name, String cmd, String items, String commands);

    boolean isSimulationRunning();

    void stoppAllProcesses(boolean withSim);

    void setTitle(String title);

    void setVisible(boolean b);
}
