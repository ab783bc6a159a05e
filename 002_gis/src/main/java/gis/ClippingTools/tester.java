/*
 * Holds an empty main method that does nothing when run.
 */
package gis.ClippingTools;

public class tester {


    public static void main(String[] args) {
    }
}
