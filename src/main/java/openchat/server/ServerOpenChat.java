package openchat.server;

import java.net.ServerSocket;
import java.net.Socket;

// classe Inicializadora do Servidor
// recebe a porta onde o servidor ira atender, o usuario e a senha do banco de dados
public class ServerOpenChat
{

	// metodo construtor passando por parametros a porta onde o servidor ira ficar online,
	// o usuario e a senha do banco de dados
  	public ServerOpenChat(int port, String use, String pass)
  	{
    	System.out.println("\n\t[ Servidor OpenChat :: Porta " + port + " ]" );
    	ServerSocket Con;
    	Socket LeituraMsg;

		// Esperando as requisicoes dos clientes
    	try{
	      	Con = new ServerSocket(port);
	      	for(;;){
		  		try{
		  			LeituraMsg = Con.accept();
		  			new Order(LeituraMsg, use, pass).start();
		  		}
		  		catch(Exception e){ System.err.println("Erro ao aceitar conexao::SERVEROPENCHAT " + e.getMessage()); Thread.sleep(100); }
	      	}
    	}
    	catch(Exception e){ System.err.println("Erro: canal de comunicacao::SERVEROPENCHAT"); return; }
  	}
}
