/*
 * A single-use thread that connects to one contact's IP and port, writes "List###" without a line
 * end, and closes. Connection errors are only printed.
 */
package openchat.server;

import java.io.PrintWriter;
import java.net.Socket;

class UpdateList extends Thread
{
	private String Up    = "List";
	private String Token = "###";
	private String IpTo;
	private int PortTo;

	public UpdateList(String Ip, int Port)
	{
		IpTo   = Ip;
		PortTo = Port;
	}

	public void run()
	{
   		try
		{
			Socket   app = new Socket( IpTo , PortTo );
			PrintWriter Saida = new PrintWriter(app.getOutputStream() );
		 	Saida.print( Up + Token );
			Saida.flush();
			Saida.close();

			Saida = null;
			app.close();
			app   = null;
		}
		catch(Exception e){System.out.println("errro atualizando lista: " + e.getMessage() ); }
   	}
}
