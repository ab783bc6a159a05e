/*
 * Contract where setHauptart takes an art code and a grenzwert, and getters expose the Rueckegasse
 * flag, thinning bounds, ZBaeume count, KritKronenschluss and thinning type.
 */
package Simulation.treatment;

public interface InterfaceWaldbau {

  public void setHauptart(int art, double grenzwert);

  public boolean getRueckegasse();

  public double getMinThinningV();

  public double getMaxThinningV();

  public double getZBaeumeHa();

  public double getKritKronenschluss();

  public int getThinningType();

  public String getThinning(int art);

}
