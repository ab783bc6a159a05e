/*
 * Contract returning a target diameter for int species, site and age codes.
 */
package Simulation.treatment;

public interface InterfaceTargetDiameter {
        public double getTargetDiameter(int species, int site, int age);
    
}
