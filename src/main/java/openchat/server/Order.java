/*
 * Serves one client request per thread. It reads a single line from the socket and splits it on
 * '#' characters; the first token names a command and the rest are its arguments. Each command
 * branch calls the matching Mysql method and prints the result as plain text with no line end,
 * then flushes. Login and Logout also start an UpdateList thread for each contact that has an IP,
 * and SendMessage reads the lines that follow and passes them to SendMessage.SendTo. After any
 * branch, or after an error, run closes the database objects, the streams and the socket.
 */
package openchat.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

import openchat.bd.Mysql;

// classe Order
class Order extends Thread
{
  /**
   * The accepted client connection; this thread owns it and closes it at the end of run.
   */
  private Socket           	Msg;					// socket de conexao
  private int              	Port;				    // porta do usuario de destino
  private String           	Host;				    // ip do host de destino
  /**
   * Created in run; the SendMessage branch reuses it to read the message body after the command
   * line.
   */
  private BufferedReader   	reader;				    // leitura de comandos do cliente
  /**
   * Covers only the first line read from the client, so every argument except a message body must
   * be on that line.
   */
  private StringTokenizer 	strMyMessagem;	     	// esqui de comandos
  /**
   * Replies are printed without a line terminator, so the client gets raw text such as "true" and
   * then the socket closes.
   */
  private PrintWriter      	Saida;				    // saida de dados
  /**
   * Each request gets its own Mysql object, opened in the constructor and closed at the end of
   * run.
   */
  private Mysql			   	BD;					    // conexao com o banco de dados
  /**
   * SendMessage builds a second Mysql object of its own, so each request holds two until cleanup.
   */
  private SendMessage      	SM;
  /**
   * StringTokenizer treats each character of this string as a separate delimiter, so any single
   * '#' splits a field and runs of '#' collapse; fields therefore cannot contain '#' and empty
   * fields disappear.
   */
  private String 		   	Token = "###"; 		    // token do protocolo

	// metodo contrutor
  	public Order(Socket s, String userhost, String userport)
  	{
		// The constructor runs on the accepting thread; nothing is read from the socket until
		// start calls run.
		Msg = s;
		BD = new Mysql(userhost, userport);
		SM = new SendMessage(userhost, userport);
  	}

	//**************************************************************
    // 				Metodos para qualquer tipo de requisicao
    //**************************************************************
  	public void run()
  	{
    	// If this block fails, for example when readLine returns null because the client sent
    	// nothing, the tokenizer stays null and the next block ends in its catch without sending a
    	// reply.
    	try
	    {
      	// captura a requisicao vinda do cliente
	      	reader = new BufferedReader(new InputStreamReader(Msg.getInputStream()));
		  	// Example: "Login###12###secret###5000" gives the tokens Login, 12, secret and 5000.
		  	strMyMessagem = new StringTokenizer( reader.readLine(), Token );
		  	Saida = new PrintWriter(new OutputStreamWriter(Msg.getOutputStream()));
    	}
    	catch (Exception e){ System.out.println("Erro ao instanciar socket de reposta ao cliente"); }

		//Protocolo de Transmissao
		try
		{
			// The command checks are separate ifs, but the names all differ, so at most one branch
			// runs; an unknown command sends no reply.
			String cmd = strMyMessagem.nextToken();

			System.out.println("Cliente Conectado :: " + cmd);

			//**************************************************************
      		// 							Criar novo usuario
      		//**************************************************************
			if(cmd.equals("NewUser") )
			{
	  			// Wire order is Login, Nome, Senha, Info, Cidade, Email, which differs from the
	  			// argument order of BD.NewUser; a missing token throws NoSuchElementException,
	  			// which the outer catch handles, and no reply is sent.
	  			String Login	= strMyMessagem.nextToken();
	  			String Nome		= strMyMessagem.nextToken();
	  			String Senha	= strMyMessagem.nextToken();
	  			String Info		= strMyMessagem.nextToken();
	  			String Cidade	= strMyMessagem.nextToken();
				String Email	= strMyMessagem.nextToken();

	    		Saida.print( BD.NewUser(Login, Email, Nome, Senha, Cidade, Info) );
	    		Saida.flush();
			}

			//*************************************************************
      		// 					Retorna Qtde de usuarios
      		//*************************************************************
      		if(cmd.equals("QtUsers") )
      		{
				// The command still needs one integer token; if it is absent or not numeric the
				// branch throws before any reply is sent.
				int aux = Integer.parseInt(strMyMessagem.nextToken());

				Saida.print( BD.QtUsers() );
				Saida.flush();
      		}

			//*************************************************************
			// 							Efetuar Login no Sistema
			//*************************************************************
			if(cmd.equals("Login") )
		    {
		    	// Tokens are Id, Senha and the port where the client listens for messages and list
		    	// updates.
		    	int    Id		= 	Integer.parseInt(strMyMessagem.nextToken());
		    	String Senha	= 	strMyMessagem.nextToken();
		    	int    Port		= 	Integer.parseInt(strMyMessagem.nextToken());
		    	// The host is taken from the socket's peer address, not from the request, so the
		    	// address stored at login is the one the server sees.
		    	String Host		= 	Msg.getInetAddress().getHostAddress();

				// Concatenating with "" turns the result into text, so a boolean true becomes
				// "true" for the check below.
				String Mess		= 	"" + BD.UserLogin(Id, Senha, Host, Port);

				// The reply is flushed before the contact list is queried, so the client gets its
				// answer before any contact is notified.
				Saida.print( Mess );
				Saida.flush();

				//consultando se o usuario fez o o acesso
				if( Mess.equals("true") )
				{
					//capturando a lista de contatos do usuario no banco de dados
					String _list = BD.ReturnContactList(Id);
					StringTokenizer Token2 = new StringTokenizer( _list, Token );
					String aux;

					// An empty list makes this nextToken throw; the reply has already been sent,
					// so the only effect is that no contacts are notified.
					aux=Token2.nextToken();		//pega o true
					// If the token count after the first is not a multiple of four, nextToken
					// throws partway through and the remaining contacts are not notified.
					while(Token2.hasMoreTokens() )
					{
						int idcontact = Integer.parseInt(Token2.nextToken());
						aux 		  = Token2.nextToken();
						String IpTo   = Token2.nextToken();
						aux 	      = Token2.nextToken();

						// An IP of "0" is the value SendMessage also checks before trying to
						// connect; no UpdateList is started for such a contact.
						if( ! IpTo.equals("0") )
							//enviando atualizacao da lista
							new UpdateList(IpTo, BD.ReturnUserPort(idcontact)).start();
					}
				}
		    }

			//*************************************************************
			// 						 Efetuar Logout no Sistema
			//*************************************************************
			if(cmd.equals("Logout") )
			{
				// Logout follows the same steps as Login: reply first, then notify each contact
				// that has an IP.
				int Id = Integer.parseInt(strMyMessagem.nextToken());
				String Senha = strMyMessagem.nextToken();

				String Mess = ""+ BD.UserLogout(Id, Senha);

				Saida.print( Mess );
				Saida.flush();

				//consultando se o usuario fez o o acesso
				if( Mess.equals("true") )
				{
					//capturando a lista de contatos do usuario no banco de dados
					String _list = BD.ReturnContactList(Id);
					// The list is parsed exactly as in the Login branch; the two loops must be
					// changed together if the list format changes.
					StringTokenizer Token2 = new StringTokenizer( _list, Token );
					String aux;

					aux=Token2.nextToken();		//pega o true
					while(Token2.hasMoreTokens() )
					{
						int idcontact 	= Integer.parseInt(Token2.nextToken());
						aux 			= Token2.nextToken();
						String IpTo 	= Token2.nextToken();
						aux 			= Token2.nextToken();

						if( ! IpTo.equals("0") )
							//enviando atualizacao da lista
							new UpdateList(IpTo, BD.ReturnUserPort(idcontact)).start();
					}
				}
			}

			//*************************************************************
			// 								Deletar Usuario
			//*************************************************************
			if(cmd.equals("DeleteUser") )
			{
				// Id and Senha are both passed to the database, which decides whether the deletion
				// happens.
				int    Id 		= Integer.parseInt(strMyMessagem.nextToken());
	            String Senha	= strMyMessagem.nextToken();

	            Saida.print( BD.DeleteUser(Id, Senha) );
	            Saida.flush();
	        }


			//*************************************************************
			// 							Atualizar Usuarios
			//*************************************************************
			if(cmd.equals("UpdateUser") )
			{
				// Id comes first, followed by the same six fields in the same wire order as
				// NewUser; they are then reordered for BD.UpdateUser.
				int    Id		= Integer.parseInt(strMyMessagem.nextToken());
	            String Login	= strMyMessagem.nextToken();
	            String Nome		= strMyMessagem.nextToken();
	            String Senha	= strMyMessagem.nextToken();
	            String Info		= strMyMessagem.nextToken();
	            String Cidade	= strMyMessagem.nextToken();
				String Email	= strMyMessagem.nextToken();

	        	Saida.print( BD.UpdateUser(Id, Login, Email, Nome, Senha, Cidade, Info) );
	    		Saida.flush();
			}

			//*************************************************************
			// 							Retornar Login do Usuario
			//*************************************************************
			if(cmd.equals("ReturnUserLogin") )
			{
				// This and the following ReturnUser branches each take one integer id and print a
				// single value from the database.
				int	Id = Integer.parseInt(strMyMessagem.nextToken());

		     	Saida.print(BD.ReturnUserLogin(Id) );
		     	Saida.flush();
	      	}

			//*************************************************************
			// 									Retornar IP do Usuario
			//*************************************************************
	      	if(cmd.equals("ReturnUserIp") )
			{
				int	Id = Integer.parseInt(strMyMessagem.nextToken());

				Saida.print(BD.ReturnUserIp(Id) );
				Saida.flush();
	      	}

			//*************************************************************
			// 								Retornar Nome do Usuario
			//*************************************************************
	      	if(cmd.equals("ReturnUserName") )
			{
				int	Id = 	Integer.parseInt(strMyMessagem.nextToken());

				Saida.print(BD.ReturnUserName(Id) );
				Saida.flush();
	      	}

			//*************************************************************
			// 								Retornar Email do Usuario
			//*************************************************************
	      	if(cmd.equals("ReturnUserEmail") )
			{
				int	Id = 	Integer.parseInt(strMyMessagem.nextToken());

				Saida.print(BD.ReturnUserEmail(Id) );
				Saida.flush();
			}

			//*************************************************************
			// 								Retornar Info do Usuario
			//*************************************************************
			if(cmd.equals("ReturnUserInfo") )
			{
				int	Id = 	Integer.parseInt(strMyMessagem.nextToken());

				Saida.print(BD.ReturnUserInfo(Id) );
				Saida.flush();
			}

			//*************************************************************
			// 								Retornar Cidade do Usuario
			//*************************************************************
			if(cmd.equals("ReturnUserCity") )
			{
				int	Id = 	Integer.parseInt(strMyMessagem.nextToken());

				Saida.print(BD.ReturnUserCity(Id) );
				Saida.flush();
			}

			//*************************************************************
			// 											Retornar ID User
			//*************************************************************
			if(cmd.equals("ReturnUserId") )
			{
				// Unlike the other lookups, this one is keyed by an email string and returns the
				// id.
				String Email = strMyMessagem.nextToken();

				Saida.print(BD.ReturnUserId(Email) );
				Saida.flush();
			}

			//*************************************************************
			// 								Retornar Porta de um usuario
			//*************************************************************
			if(cmd.equals("ReturnUserPort") )
			{
				int Id = Integer.parseInt(strMyMessagem.nextToken());

				Saida.print(BD.ReturnUserPort(Id) );
				Saida.flush();
			}

			//*************************************************************
			// 						Verificar a identificacao do usuario
			//*************************************************************
			if(cmd.equals("TestUserIdent") )
			{
				// Checks an id and password pair and prints the database result.
				int	Id = Integer.parseInt(strMyMessagem.nextToken());
				String Senha = strMyMessagem.nextToken();

				Saida.print(BD.TestUserIdent(Id, Senha) );
				Saida.flush();
	      	}

			//*************************************************************
			// 						Retorna Informacao Para um Contato
			//*************************************************************
			if(cmd.equals("ReturnUserContactInformation") )
			{
				int	Id = Integer.parseInt(strMyMessagem.nextToken());

				String Info = ""	+
								BD.ReturnUserLogin(Id)	+ Token +
					      	  	BD.ReturnUserEmail(Id)	+ Token	+
								BD.ReturnUserCity(Id)	+ Token	+
								BD.ReturnUserName(Id)	+ Token	+
								BD.ReturnUserInfo(Id)	+ Token	;

				Saida.print(Info );
				Saida.flush();
			}

			//*************************************************************
			// 						Verifica se Existe o usuario colocado
			//*************************************************************
			if(cmd.equals("ExistUser") )
			{
				// Prints the database result for whether the given id exists.
				int	Id = Integer.parseInt(strMyMessagem.nextToken());

				Saida.print( BD.ExistUser(Id) );
				Saida.flush();
			}

			//*************************************************************
			// 				Inserir um Usuario a Lista de Amigos Sql
			//*************************************************************
			if(cmd.equals("AddContact") )
			{
				 // Frm is the user whose list is changed and To is the contact being added; the
				 // same order is used by DeleteContact and ExistContactUser.
				 int	Frm = 	Integer.parseInt(strMyMessagem.nextToken());
				 int	To  = 	Integer.parseInt(strMyMessagem.nextToken());

				Saida.print(BD.AddUserContact(Frm, To) );
				Saida.flush();
	      	}

			//*************************************************************
			// 					Deleta um usuario  da Lista de Amigos Sql
			//*************************************************************
			if(cmd.equals("DeleteContact") )
			{
	  			// Same argument order as AddContact.
	  			int	Frm	= Integer.parseInt(strMyMessagem.nextToken());
	  			int	To	= Integer.parseInt(strMyMessagem.nextToken());

				Saida.print(BD.DeleteUserContact(Frm, To) );
				Saida.flush();
			}

			//*************************************************************
			// 							Enviar Mensagem instantanea
			//*************************************************************
			if(cmd.equals("SendMessage") )
			{
				// Only the two ids travel on the command line; the message text is on the lines
				// after it.
				int frm = Integer.parseInt( strMyMessagem.nextToken());
				int to  = Integer.parseInt( strMyMessagem.nextToken());

				String 	Fim = "";
				try
				{
					// Reads a line, then keeps going only while the reader reports more input
					// already available, joining lines with '\n'. Example: a body of "oi" and
					// "tudo bem" reads "oi", ready is true, adds '\n', reads "tudo bem", ready is
					// false, and stops. Lines that arrive later are not included.
					for(;;)
					{
						Fim += reader.readLine();
						if( reader.ready() )
							Fim += '\n';
						else
							break;
					}
				}
				catch(Exception e){ System.out.println("ERRO NO FOR SENDMESSAGE :" + e.getMessage()); }

				// The reply is true only if the message was written to an online recipient.
				Saida.print( SM.SendTo(frm, to, Fim) );
				Saida.flush();
			}

			//*************************************************************
			//			 Consultar se o Usuario esta na Lista de Contatos
			//*************************************************************
			if(cmd.equals("ExistContactUser") )
			{
				// Prints whether To is in Frm's contact list.
				int frm = Integer.parseInt( strMyMessagem.nextToken() );
				int to  = Integer.parseInt( strMyMessagem.nextToken() );

				Saida.print( BD.ExistContactUser(frm , to) );
				Saida.flush();
			}

			//*************************************************************
			//					Retornar Lista de Contatos do Usuario
			//*************************************************************
			if(cmd.equals("ReturnContactList") )
			{
				// Returns the raw list string in the same format that the Login and Logout
				// branches parse.
				int frm = Integer.parseInt( strMyMessagem.nextToken() );

				Saida.print( BD.ReturnContactList(frm) );
				Saida.flush();
			}

			//*************************************************************
			// 								Retornar Usuarios do Sistema
			//*************************************************************
			if(cmd.equals("ReturnUsers") )
			{
				// Takes one user id and prints the user listing that the database returns for it.
				int frm =  Integer.parseInt( strMyMessagem.nextToken() );

				Saida.print(BD.ReturnUsers(frm) );
				Saida.flush();
			}

      	}
      	catch(Exception e){  System.err.println("Requisicao invalida"); }

      	// Cleanup runs after every request, whether or not it succeeded. Both database objects are
      	// released before the streams and the socket.
      	try
      	{
        	BD.Close();
        	SM.Close();
        	reader.close();
        	Saida.close();
        	Msg.close();
      	}
      	catch(Exception e){ System.out.println("erro ao fechar socket do servidor"); }
    }
}
