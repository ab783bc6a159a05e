package Database;

/**
 * Name und Typ einer Tabellenspalte, wie sie die Spaltenliste im SQL-Fenster zeigt.
 */
public class NameTypePair {

    private final String name;
    private final String type;

    public NameTypePair(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " (" + type + ")";
    }
}
