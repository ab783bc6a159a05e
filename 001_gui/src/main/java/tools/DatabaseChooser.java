/*
 * Puts a database location into a text field. For types 1 and 6 the user picks a file in a file
 * dialog, and its absolute path is written. Every other type opens a DBChooser, and the URL it
 * builds for that type is written. In both cases the field is changed only when the user confirms
 * the choice.
 */
package tools;

import Database.DBChooser;

import java.awt.Container;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class DatabaseChooser
{
    public DatabaseChooser()
    {

    }

    public void showDatabaseChooser(JTextField target, int type, Container parent)
    {

        // types 1 and 6 are file based Access databases
        if (type == 1 || type == 6)
        {
            showAccessChooser(target, parent);
        }
        else
        {
            DBChooser dbc = new DBChooser(null, true);
            dbc.showDBChooser();
            // status is read after showDBChooser returns; while it is false, the field keeps its
            // old text.
            if (dbc.status)
            {
                target.setText(dbc.getDBURL(type));
            }
        }
    }


    private void showAccessChooser(JTextField target, Container parent)
    {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Datenbank auswählen/neu erstellen");
        fc.setApproveButtonText("auswählen/anlegen");

        // define a filter for MS Access database files.
                fc.setFileFilter(new FileFilter()
                {
                    @Override
                    public boolean accept(File f)
                    {
                        // Directories always pass so the user can browse. The suffix test ignores
                        // case, so "DATA.MDB" is listed too.
                        return (f.isDirectory() || f.getName().toLowerCase().endsWith(".mdb") || f.getName().toLowerCase().endsWith(".accdb"));
                    }

                    @Override
                    public String getDescription()
                    {
                        return "MS Access Datenbank (mdb/accdb)";
                    }
                });

        int returnVal = fc.showOpenDialog(parent);

        // Cancelling or closing the dialog leaves the field unchanged.
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File file = fc.getSelectedFile();
            // The path is written as chosen, without checking that the file exists.
            String path = file.getAbsolutePath();
            target.setText(path);
        }
    }

}
