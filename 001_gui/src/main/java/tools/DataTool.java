/*
 * Copies boxed Double and Integer lists element by element into primitive arrays of the same
 * length.
 */
package tools;

import java.util.ArrayList;

/**
 * Turns lists into the arrays that the web-service clients take.
 */
public class DataTool {

    public double[] doubleListToArray(ArrayList<Double> list) {
        double[] result = new double[list.size()];
        for (int i = 0; i < result.length; i++) {
            // Unboxing throws on a null element, and an empty list gives an empty array.
            result[i] = list.get(i);
        }
        return result;
    }

    public int[] intListToArray(ArrayList<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }
}
