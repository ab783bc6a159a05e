/*
 * Unchecked exception, with an optional message, for an invalid descriptor name.
 */
package gis.shapefile;

public class InvalidDescriptorNameException extends RuntimeException {

    public InvalidDescriptorNameException() {
        super();
    }

    public InvalidDescriptorNameException(String s) {
        super(s);
    }
}
