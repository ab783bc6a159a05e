/*
 * Contract that turns a Stand or integer site inputs into a WET code, and turns a WET code into
 * Art codes or a mixture string.
 */
package Simulation.treatment;

import treegross.base.Stand;

public interface InterfaceBztRegel {
    public int getWET(Stand s);

    public int getArt(Stand s, int grenzwert);

    public int getArt1byWET(int wet);

    public String getMixturebyWET(int wet, boolean ist_laubbaum);

    public int selectWETbySite(int standort, int saisonal, int move, int bodenwasserstufe);
}
