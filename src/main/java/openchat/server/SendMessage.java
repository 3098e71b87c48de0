/*
 * Delivers an instant message by looking up the recipient in the database. It continues only if
 * the user exists and has an IP other than "0", then opens a socket to the stored IP and port. It
 * writes a "NewMessage###<frm>###" header line, then the body, and closes. SendTo returns true
 * only if that whole sequence completes.
 */
package openchat.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import openchat.bd.Mysql;

public class SendMessage
{
	private Mysql 	  BD;
	private String    Token = "###";

	public SendMessage(String userhost, String userport)
	{
		// Each instance holds its own database object until Close is called.
		BD = new Mysql(userhost, userport);
	}

	public boolean SendTo(int frm, int to, String msn)
	{
		boolean  flag = false;
		Socket   	s;
	    PrintWriter saida;


	    try
		{
			if( BD.ExistUser(to) )
			{

				if( ! BD.ReturnUserIp(to).equals("0") )
				{
			        //Estabelecendo conexao com o usuario de destino para entregar a mensagem
					String  IpTo = BD.ReturnUserIp(to);
					int T = BD.ReturnUserPort(to);

	        		s 	 = new Socket(IpTo, T);
	        		saida= new PrintWriter(s.getOutputStream() );
	        		saida.println("NewMessage" +Token + frm + Token);

					System.out.println("SENDMESSAGE :: " + frm + "    " + msn);

					saida.println(msn);
					saida.flush();
					saida.close();

					//zera a conexao
					saida = null;
					s.close();
					s     = null;

					// This is reached only after the write and close calls finish without an
					// IOException; any other path returns false.
					flag = true;
				}
			}
		}
		catch(IOException e)
		{
			System.out.println("erro ao enviar messagem");
			System.out.println(e.getMessage() ); }

		return flag;
	}

	public void Close()
	{
		BD.Close();
	}
}
