/*
 * Connects to a server and blocks until it gets a single line that tells whether to start the
 * simulation. The connection is used only once: waitForServer closes it whatever the outcome.
 */
package RenveDor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WaitClient{
	
	protected Socket server_con;
	private BufferedReader answer;
	
	public WaitClient(String host,int port){
		super();
		try {
			System.out.println("trying to connect to host "+host+" on "+port);
			server_con = new Socket(host, port);
			
			InputStreamReader isr = new InputStreamReader(server_con.getInputStream());
			answer = new BufferedReader(isr);
		} catch (UnknownHostException e) {
			Logger.getLogger(WaitClient.class.getName()).log( Level.SEVERE, "", e );
			// A host or port that cannot be reached ends the JVM instead of returning a broken
			// client.
			System.exit(1);
		} catch (IOException ie) {
			Logger.getLogger(WaitClient.class.getName()).log( Level.SEVERE, "", ie );
			System.exit(1);
		}
		System.out.println("Clinet connect to server.");
		
	}
	
	public synchronized boolean waitForServer(){
            boolean result = false;
            System.out.println("waiting until WASIM has finisched...");
            try {
                // Only a line starting with "GO" gives true; "ERROR", any other text, end of
                // stream or an IOException give false.
                String sa = answer.readLine();
                if (sa != null && sa.startsWith("GO")){
                    System.out.println("WASIM done. starting simulation...");
                    result = true;
                }
                else if (sa != null && sa.startsWith("ERROR")) {
                    System.out.println("ERROR! simulation exited");  
                }  	
            } 
            catch (IOException e) {
                    Logger.getLogger(WaitClient.class.getName()).log( Level.SEVERE, "", e );
            }
            finally{
                // Reader and socket are closed in every case, so a second call on the same object
                // cannot read again.
                try {
                    answer.close();
                } catch (IOException e) {
                    Logger.getLogger(WaitClient.class.getName()).log( Level.SEVERE, "", e );
                }

                try {
                    server_con.close();
                } catch (IOException ex) {
                    Logger.getLogger(WaitClient.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            return result;
	}

}
