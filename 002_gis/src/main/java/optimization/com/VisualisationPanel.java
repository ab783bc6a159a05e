/*
 * Receives the current best point, its cost and the call count for display.
 */
package optimization.com;

public interface VisualisationPanel {

    public void setParam(double[] param);

    public void setOpti(double opti);

    public void setNCalls(int ncalls);

    public void repaint();

}
