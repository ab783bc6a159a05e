package Database;

/**
 * Legt eine neue, leere Projektdatenbank an.
 */
public interface DatabaseCreator {

    /**
     * @param name Name der neuen Datenbank (bei Access der Dateipfad)
     * @return true, wenn die Datenbank angelegt wurde
     */
    boolean createNewDB(String name);
}
