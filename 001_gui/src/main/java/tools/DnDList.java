/*
 * A string list whose entries can be extended by dropping text onto it. setListData1 shows a list,
 * keeps a reference to it as the backing data and registers the component as its own drop target.
 * drop splits the dropped text into lines, appends them to that backing list and redisplays it. Of
 * the listener methods, only drop does anything. clear swaps in a new empty backing list.
 */
package tools;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JList;

/**
 * A list that accepts dropped text; each dropped line becomes a new entry.
 */
public class DnDList extends JList<String> implements DropTargetListener
{

    /**
     * Null until setListData1 or clear runs. Because setListData1 keeps the caller's list itself,
     * drops also add to that list.
     */
    private ArrayList<String> ld;

    public DnDList()
    {
        super();
    }
    /**
     * 
     * @param v , a list of strings
     */
    public void setListData1(ArrayList<String> v)
    {
        setListData(v.toArray(new String[v.size()]));
        ld = v;
        setDragEnabled(true);
        // The list becomes its own drop target, which is why drop must work on ld.
        new DropTarget(this, this);
    }

    /**
     * Clear the list data and clear my hidden data source.
     *
     */
    public void clear()
    {
        // After this, drops no longer reach the list given to setListData1.
        ld = new ArrayList<>();
        setListData(ld.toArray(new String[0]));
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde)
    {
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
    }

    /**
     * Adds each line of the dropped text to the list.
     *
     * @param e
     */
    @Override
    public void drop(DropTargetDropEvent e) {
        try {
            Transferable tr = e.getTransferable();
            if (tr.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                String data = (String) tr.getTransferData(DataFlavor.stringFlavor);
                // StringTokenizer skips empty tokens, so "a\n\nb" adds just "a" and "b". With
                // "\r\n" line ends, the "\r" stays at the end of each entry.
                StringTokenizer tokens = new StringTokenizer(data, "\n");
                while (tokens.hasMoreTokens()) {
                    ld.add(tokens.nextToken());
                }
                // The view is rebuilt from ld so it shows old and new entries together.
                setListData(ld.toArray(new String[0]));
                e.getDropTargetContext().dropComplete(true);
            } else {
                // Drops that carry no plain string are refused without changing the list.
                e.rejectDrop();
            }
        } catch (IOException ioe) {
        } catch (UnsupportedFlavorException ex) {
            e.rejectDrop();
        }
    }
}
