package gis.shapefile;

/**
 * Exception thrown when a field type is not valid
 */
public class InvalidFieldTypeException extends RuntimeException {

  /**
   * Unchecked; this constructor leaves the message null.
   */
  public InvalidFieldTypeException() {
  }

  public InvalidFieldTypeException(String message) {
    super(message);
  }
}
