/*
 * Client side of the IDServer protocol: it requests ids one at a time, reports that simulation is
 * finished, blocks until the server grants the update turn, and then reports the update as done.
 * The three calls are meant to be used in that order on one connection.
 */
package RenveDor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SimClient {
	
	protected Socket server_con;
	private BufferedReader answer;
	private PrintStream request;
	
	public SimClient(String host,int port){
		super();
		try {
			System.out.println("trying to connect to host "+host+" on "+port);
			// Any failure to connect ends the JVM, so a constructed object always holds open
			// streams.
			server_con = new Socket(host, port);
			
			InputStreamReader isr = new InputStreamReader(server_con.getInputStream());
			answer = new BufferedReader(isr);
			request = new PrintStream(server_con.getOutputStream());
		} catch (UnknownHostException e) {
			Logger.getLogger(SimClient.class.getName()).log( Level.SEVERE, "", e );
			System.exit(1);
		} catch (IOException ie) {
			Logger.getLogger(SimClient.class.getName()).log( Level.SEVERE, "", ie );
			System.exit(1);
		}
		System.out.println("Clinet connect to server.");
		
	}
	
	public synchronized int getNextIDFromServer(){
		try {
			request.println("GET nextid");
			String sa = answer.readLine();
			if (sa == null){
				return -1;
			}
			if (sa.startsWith("next")){
				// A reply of "next17" gives 17; "eol", end of stream, any other reply or an
				// IOException all give -1.
				return Integer.parseInt(sa.substring(4));
			}
			else if (sa.startsWith("eol")){
				return -1;
			}
			else{
				return -1;
			}
		} catch (IOException e) {
			Logger.getLogger(SimClient.class.getName()).log( Level.SEVERE, "", e );
			return -1;
		}
	}
	
	public synchronized void sendSimDone(){
            request.println("SIM_DONE");
            try {
                // Blocks until the server's service thread gets its turn and sends "DO_UPDATE", so
                // this returns only when this client may update or the stream ends.
                String sa = answer.readLine();
                if (sa != null && sa.compareTo("DO_UPDATE") == 0)
                    System.out.println("permission to update");
            } catch (IOException ex) {
                Logger.getLogger(SimClient.class.getName()).log( Level.SEVERE, "", ex);
            }
	}
	
	public void sendUpdateDone(){
            // Lets the server lower freeid and pass the turn on; it should follow sendSimDone,
            // because the server reads exactly one line after "DO_UPDATE".
            request.println("UPDATE_DONE");
	}
	
	@Override
	public synchronized void finalize() throws Throwable{
		try {
			try {
				answer.close();
				request.close();
				server_con.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("client closed.");	
		}
		finally {
			super.finalize();
		}
	}
}
