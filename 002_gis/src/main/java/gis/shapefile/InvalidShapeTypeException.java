package gis.shapefile;

/**
 * Exception thrown for an unsupported shape type
 */
public class InvalidShapeTypeException extends RuntimeException {

  /**
   * Unchecked; this constructor leaves the message null.
   */
  public InvalidShapeTypeException() {
  }

  public InvalidShapeTypeException(String message) {
    super(message);
  }
}
