/*
 * Hands out ids from a fixed list to socket clients, then lets the clients take turns on a final
 * update step. The listen loop accepts each connection and starts a ClientService thread. That
 * thread answers "GET nextid" lines from the shared list under the server's lock until the client
 * sends "SIM_DONE". It then polls once a second until freeid equals its own thread number, sends
 * "DO_UPDATE", and lowers freeid when the client replies, which hands the turn to the next lower
 * number. waitForClients blocks its caller until thread_count is back to zero and count has
 * reached maxcount.
 */
package RenveDor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IDServer listens on a specified port for Clients(SimClient)
 * to connect and sends them free ids on request.
 * It stops listening when the server socket fails or is closed.
 */
public class IDServer extends Thread{
	
	protected int port;
	protected ServerSocket server;
	private ArrayList<Integer> idlist;
	/**
	 * Index of the next id to hand out; volatile because getPercentageDelivered and waitForClients
	 * read it without taking the lock.
	 */
	private volatile int count;
	/**
	 * Last valid index into idlist, not its size.
	 */
	private int maxcount;
	private volatile int thread_count;
	private int freeid = 0;//id which is allowed to perform an update in wpengine
	private final boolean listen = true;
	private boolean statusw = false;
	private HashMap<Integer,String> clients;
	
	
	public IDServer(int pn,ArrayList<Integer> ids,boolean status)
			throws IllegalArgumentException {
		super();
		if(pn <= 0) throw new IllegalArgumentException("no legal port number given.");
		System.out.println("trying to estabilish server socket on port "+pn);
		try {
			// A port that cannot be bound ends the whole JVM instead of reaching the caller as an
			// exception.
			server = new ServerSocket(pn);
		} catch (IOException e) {
			Logger.getLogger(IDServer.class.getName()).log( Level.SEVERE, "", e );
			System.exit(1);
		}
		port = pn;
		count = 0;
		idlist = ids;
		// With 3 ids this is 2, so getNextID serves indices 0, 1 and 2 and then returns -1; an
		// empty list gives -1, so the first request already gets -1.
		maxcount = idlist.size()-1;
		statusw = status;
		clients = new HashMap<Integer, String>();
	}
	
	@Override
	public void run() {
		listen();
	}
	
	public int getPercentageDelivered(){
		// With 5 ids (maxcount 4) and 2 delivered, this is round(2/4*100) = 50.
		return (int) Math.round((((double)count/(double)maxcount))*100);
	}
	
	public synchronized ArrayList<String> getAllClients(){
		// Copies the names under the lock so the status frame can iterate them while service
		// threads keep changing the map.
		ArrayList<String> result = new ArrayList<String>();
		Iterator<String> it = clients.values().iterator();
		while (it.hasNext()){
			result.add(it.next());
		}
		return result;
	}
	
	public void listen(){
		if (statusw){
			IDServerStatusFrame sf = new IDServerStatusFrame(this);
			sf.setVisible(true);
			sf.scan();
			
		}
		try{
			while(listen){
				// Blocks until a client connects; since listen is always true, only a closed
				// server socket (SocketException) or another IOException ends this loop.
				Socket client = server.accept();
				System.out.println("client connected...");
				int tid;
				// tid and freeid rise together, so three connections get tids 1, 2 and 3 with
				// freeid 3: thread 3 is allowed to update first, then 2, then 1.
				synchronized (this) {
					thread_count++;
					freeid++;
					tid = thread_count;
				}
				new ClientService(client,tid).start();
			}
		} catch (SocketException e) {
			//server socket has been closed
		} 
		catch (IOException e) {
			Logger.getLogger(IDServer.class.getName()).log( Level.SEVERE, "", e );
		}
		System.out.println("IDServer stopped listening.");
		
	}
	
	public void waitForClients(){
		System.out.println("tc: "+thread_count+" c:"+count);
		// Polls once a second rather than being notified by the service threads.
		while (thread_count > 0 || count < maxcount){
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException ex) {
				Logger.getLogger(IDServer.class.getName()).log(Level.SEVERE, "", ex);
			}
		}
		System.out.println("waiting done.");
	}
	
	private synchronized int getFreeUpdateTID(){
		return freeid;
	}
	
	private synchronized void registerUpdateDone(){
		 freeid--;
	}
	
	private synchronized void registerServiceStarted(int tid,String client){
		clients.put(tid, client);
	}
	
	/**
	 * @return the next id, or -1 if no more id available
	 */
	private synchronized int getNextID(){
		if (count > maxcount) return -1;
		int result = idlist.get(count);
		count++;
		return result;
	}
	
	private synchronized void registerThreadDone(int tid){
		// The entry stays under the same key with a prefix, so the status list still shows
		// finished clients.
		String s = clients.get(tid);
		s = "service done ->"+s;
		clients.remove(tid);
		clients.put(tid,s);
		thread_count--;
	}
	
	private class ClientService extends Thread{
		private final Socket client;
		private final int tid;
				
		public ClientService(Socket c,int id){
			super();
			client = c;
			tid = id;
			// Runs on the accepting thread before start(), so the client is listed as soon as it
			// is accepted.
			registerServiceStarted(tid,client.toString());
		}
		
		@Override
		public void run() {
			System.out.println("handle client: "+client.toString());
			serviceClient(client);
			System.out.println("service done for client: "+client.toString());
			registerThreadDone(tid);
		}
		
		private void serviceClient(Socket client){
	    	try {
	    		InputStreamReader isr = new InputStreamReader(client.getInputStream());
	    		BufferedReader request = new BufferedReader(isr);
	    		PrintStream answer = new PrintStream(client.getOutputStream());
	    		
	    		String rcmd;
	     		// End of stream (client gone) also ends this loop, and the thread then still waits
	     		// for its update turn.
	     		while ((rcmd = request.readLine()) != null){
	    			if (rcmd.compareTo("GET nextid") == 0){
	    				int id = getNextID();
	    				String as;
	    				if (id != -1)
	    					as = "next"+id;
	    				else 
	    					as = "eol";
	    				answer.println(as);
	    			} 
	      			else if (rcmd.compareTo("SIM_DONE") == 0){//simclient finished
	    				break;
	    			}
	
	     		}
	     		//now wait until update possibility
	     		boolean wait = true;
	     		System.out.println("thread "+tid+" waiting for permission to execute update");
	     		// Busy-waits in one-second steps until registerUpdateDone calls from
	     		// higher-numbered threads bring freeid down to this tid.
	     		while(wait){
	     			try {
	     				Thread.sleep(1000);
						if (getFreeUpdateTID() == tid)
				     		wait = false;
	     			} catch (InterruptedException e) {
	      				Logger.getLogger(IDServer.class.getName()).log( Level.SEVERE,"WPEngine", e );
	     			}
	     		}
	     		System.out.println("thread "+tid+" got permission");
	     		answer.println("DO_UPDATE");
	     		//wait for update done
	     		rcmd = request.readLine();
	     		// Only "UPDATE_DONE" or end of stream passes permission on. Any other reply leaves freeid
	     		// unchanged.
	     		if (rcmd == null || rcmd.compareTo("UPDATE_DONE") == 0){
	     			registerUpdateDone();
	     		} 
	    	} catch (IOException e) {
				Logger.getLogger(IDServer.class.getName()).log( Level.SEVERE, "", e );
			} finally {
				try {
					client.close();
				} catch (IOException e) {
					Logger.getLogger(IDServer.class.getName()).log( Level.SEVERE, "", e );
				}
			}
		}//service client
	}
	
	@Override
	public synchronized void finalize() throws Throwable{
		try {
			try {
				server.close();
			} catch (IOException ex) {
				Logger.getLogger(IDServer.class.getName()).log(Level.SEVERE, "", ex);
			}
			System.out.println("IDServer finalized.");
		} 
		finally {
			super.finalize();
		}
	}
	
}
