package gis.shapefile;

/**
 * Exception thrown when given fieldname is not valid
 */
public class InvalidFieldNameException extends RuntimeException {

  /**
   * Unchecked; this constructor leaves the message null.
   */
  public InvalidFieldNameException() {
  }

  public InvalidFieldNameException(String message) {
    super(message);
  }
}
