/*
 * Relays live channel data from a local data server to a browser websocket. Each text message in
 * the form "SelectedChannels:<list>", as sent by the page that WaveFormViewer generates, opens a
 * socket to port 9999, selects those channels with four text commands, and then forwards each line
 * the data server sends until either side closes.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import kmi.tools.Misc;

@ServerEndpoint("/wfviewer")
public class WaveFormWebSocket {
	
	Socket socket;
	BufferedReader input;
	
    @OnMessage
    public void echoTextMessage(Session session, String msg, boolean last) {
        try {
            if (session.isOpen()) {
            	// connect to the local data server and select the channels
            	try 
            	{
            		socket = new Socket("127.0.0.1",9999);
            		input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            		// The data server's first line is read and dropped before any command is sent.
            		input.readLine(); // discard the first line sent by the server
            		PrintWriter toSing = new PrintWriter(socket.getOutputStream(),true);
            		System.out.println("Msg received..."+msg);
            		StringTokenizer st = new StringTokenizer(msg,":");
            		st.nextToken(); // knock off "SelectedChannels"
            		toSing.println("clearbuf\n");
            		// Only the text between the first and second ':' is used, with line breaks
            		// removed so the channel list stays on one command line.
            		toSing.println("setdigchan "+st.nextToken().replaceAll("[\\r\\n]","")+"\n");
            		toSing.println("setjswfv\n");
            		toSing.println("resume\n");
           		
            	}
            	catch (Exception E)
            	{
            	System.out.println("Exception in waveform viewer connection thread: "+E);
            	try { if (socket != null) socket.close(); } catch (Exception ignored) {}
            	return;
            	}
       	
            	// Sending blocks this handler, which returns only after the data server closes its
            	// stream or the websocket closes, and then closes both.
            	while (socket.isConnected() && !socket.isClosed())
            			{
                    	while (session.isOpen())
                    			{
                          		String data = input.readLine(); // blocks until a line arrives or the data server closes
                          		if (data == null) break;
                          		session.getBasicRemote().sendText(data);
                          		long timestamp = System.currentTimeMillis();
                          			} // while (connection open)...
                    	 session.close();
                		   socket.close();
                 			} // while (socket.isConnected)
                    	  		session.close();
                    	  		socket.close();
                		}
        }
        catch (Exception e) 
        {
            try { session.close(); socket.close(); } catch (Exception mine) {}
        }
    return;
				}

	}
