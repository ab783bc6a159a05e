/*
 * Acts as a TCP start barrier. The listener thread accepts connections and hands each one to its
 * own thread. That thread polls until stopWaiting clears the wait flag, then writes "GO", or
 * "ERROR" if setError(true) was called, and closes the socket. stopWaiting blocks until every
 * counted client thread has finished, then closes the server socket. This makes accept throw and
 * ends listen. Clients that connect after the release are answered at once.
 */
package RenveDor;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WaitServer extends Thread {

    protected int port;
    protected ServerSocket server;
    /**
     * This is always true, so the accept loop ends only through an exception.
     */
    private final boolean listen = true;
    private volatile boolean wait;
    /**
     * Incremented by the accept thread and decremented by each client thread. stopWaiting polls it
     * to know when every client has been answered.
     */
    private volatile int ntrunning;
    private boolean error = false;
    
    public WaitServer(int pn) throws IllegalArgumentException {
        if (pn <= 0) {
            throw new IllegalArgumentException("no legal port number given.");
        }
        System.out.println("trying to estabilish server socket on port "+pn);
        // If the port cannot be bound, the whole JVM exits with status 1.
        try {
            this.server = new ServerSocket(pn);
        } catch (IOException ex) {
            Logger.getLogger(WaitServer.class.getName()).log(Level.SEVERE, "", ex);
            System.exit(1);
        }
        this.port= pn;
        this.wait = true;
        this.ntrunning = 0;
     }
       
             
    /**
     * To reach clients, this must be called before stopWaiting releases them.
     */
    public void setError(boolean err) {
        this.error=err;
    }
    
    /**
     * Blocks the caller, checking every 100 ms.
     */
    public void stopWaiting() {
        // release all waiting client threads
        this.wait=false; 
        // wait until ALL threads are done
        while(this.ntrunning>0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Logger.getLogger(WaitServer.class.getName()).log(Level.SEVERE, "", ex);
            }
        }
        // OK, now we could be stopped.
        System.out.println("stopping server...");
        // ensure, we are closing the access port
        try {
            // Closing the socket here unblocks accept in listen with a SocketException.
            this.finalize();
        } catch (Throwable ex) {
            Logger.getLogger(WaitServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
     
    @Override
    public void run() {
          listen();
    }
           
    public void listen() {
        try {
            while (this.listen) {
                Socket client = this.server.accept();
                System.out.println("client connected...");
                // Counted before start. The client thread decrements the count through registerDone
                // when its service ends.
                this.registerStarted();
                ClientWaitService cwr = new ClientWaitService(client);
                cwr.start();
             }
        } catch (SocketException e) {
             // raised when the server socket is closed; this is still fine...
        } catch (IOException ex) {
            Logger.getLogger(WaitServer.class.getName()).log(Level.SEVERE, "", ex);
        }
        System.out.println("WaitServer stopped listening.");
    }
    
    synchronized private void registerStarted() {
        this.ntrunning++;
    }
    
    synchronized private void registerDone() {
        this.ntrunning--;
    }
    
    synchronized private boolean go() {
        return !this.wait;
    }
    
    @Override
    synchronized public void finalize() throws Throwable {
        try {
            try {
                this.server.close();
            } catch (IOException ex) {
                Logger.getLogger(WaitServer.class.getName()).log(Level.SEVERE, "", ex);
            }
            this.server = null;
            System.out.println("WaitServer finalized.");
        } finally {
            super.finalize();
        }
    }
    
    private class ClientWaitService extends Thread{
        
        private final Socket client;
        
        public ClientWaitService(Socket c) {
            this.client=c;
        }
        
        @Override
        public void run() {
            System.out.println("handle client: "+this.client.toString());
            this.serviceClient(this.client);
            System.out.println("service done for client: "+this.client.toString());
            WaitServer.this.registerDone();
        }
        
        private void serviceClient(Socket client) {
            try {
                PrintStream answer = new PrintStream(client.getOutputStream());
                // Checks the shared flag every 500 ms. An interrupt is logged and the polling
                // continues.
                while (!WaitServer.this.go()) { // wait for start command
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(WaitServer.class.getName()).log(Level.SEVERE, "", ex);
                    }
                }
                if(WaitServer.this.error) {
                    answer.println("ERROR");
                } else {
                    answer.println("GO");
                }
            } catch (IOException ex) {
                Logger.getLogger(WaitServer.class.getName()).log(Level.SEVERE, "", ex);
            } finally {
                // The client socket is closed even when getting the stream fails.
                try {
                    client.close();
                } catch (IOException ex) {
                    Logger.getLogger(WaitServer.class.getName()).log(Level.SEVERE, "", ex);
                }
            }
        }
    }
    
}
