package gis.shapefile;

/**
 * Exception thrown when File has invalid format
 */
public class InvalidFileException extends RuntimeException {

  /**
   * Unchecked; this constructor leaves the message null.
   */
  public InvalidFileException() {
  }

  public InvalidFileException(String message) {
    super(message);
  }
}
