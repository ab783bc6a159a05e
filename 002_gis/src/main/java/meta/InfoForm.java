package meta;

import java.awt.EventQueue;
import java.awt.FlowLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Form of the info panel about the engine version
 * 
 */
public class InfoForm extends JFrame {
   private JLabel jLabel1;   
   
   /**
    * the app windows
    */
   public InfoForm() {
      initComponents();
   }
      
   private void initComponents() {
      jLabel1 = new JLabel();
      // Closing this window ends the whole application.
      setDefaultCloseOperation(EXIT_ON_CLOSE);
      setTitle("WPEngine");
      setResizable(false);
      getContentPane().setLayout(new FlowLayout());
      jLabel1.setText(EngineInfo.getVersion());
      getContentPane().add(jLabel1);      
      pack();
   }

   /**
    * Main entry point
    * @param args command line arguments (unused)
    */
   public static void main(String args[]) {
      // Builds and shows the window on the Swing event dispatch thread.
      EventQueue.invokeLater(() -> {
         new InfoForm().setVisible(true);
      });
   }
}
