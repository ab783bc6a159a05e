package gis.shapefile;

import java.util.ArrayList;

/**
 * Container for messages about exceptions occured during reading process.
 * 
 */
public class WarningMessages {

    private final ArrayList<String> messages = new ArrayList<>();

    /**
     * @return The messages. Type: String
     */
    public ArrayList getMessages() {
        // This is the live list, not a copy, so adding to it changes this container.
        return messages;
    }

    /**
     * Get the message in the position index.
     *
     * @param index
     * @return String message
     * @throws ArrayIndexOutOfBoundsException
     */
    public String getMessage(int index) throws java.lang.ArrayIndexOutOfBoundsException {
        // An index out of range throws IndexOutOfBoundsException from ArrayList.get.
        return ((String) messages.get(index));
    }

    /**
     * Add a message.
     *
     * @param message
     */
    public void addMessage(String message) {
        messages.add(message);
    }
}
