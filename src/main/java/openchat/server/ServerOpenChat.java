package openchat.server;

import java.net.ServerSocket;
import java.net.Socket;

// classe Inicializadora do Servidor
// recebe a porta onde o servidor ira atender, o ip e a porta do banco de dados
public class ServerOpenChat
{

	// metodo construtor passando por parametros a porta onde o servidor ira ficar online,
	// o ip e a porta do banco de dados
  	public ServerOpenChat(int port, String userhost, String userport)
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
		  			new Order(LeituraMsg, userhost, userport).start();
		  		}
		  		catch(Exception e){ System.err.println("Erro ao aceitar conexao::SERVEROPENCHAT " + e.getMessage()); Thread.sleep(100); }
	      	}
    	}
    	catch(Exception e){ System.err.println("Erro: canal de comunicacao::SERVEROPENCHAT"); return; }
  	}
}
