/*
 * Contract that classifies a Stand into an int Nutzung type against a threshold, exposes harvest
 * bounds and a Verjuengungsgang string, and maps an art to a light type.
 */
package Simulation.treatment;

import treegross.base.Stand;

public interface InterfaceNutzung {

    public static final int LICHT = 0;
    public static final int HALBSCHATTEN = 1;
    public static final int SCHATTEN = 2;

    public int getNutzungstyp(Stand s, int grenzwert);

    // Getter
    public String getVerjuengungsgang();
    public double getMinHarvest();
    public double getMaxHarvest();

    public int getLichtTypbyArt(int art);
}
