/*
 * Entry point that starts ServerOpenChat from three arguments: the listening port, then the MySQL
 * host and port.
 */
import openchat.err.Excessao;
import openchat.server.ServerOpenChat;

class Server {
	public static void main(String args[]) throws Excessao {
		// Any other argument count prints usage and exits.
		if (args.length!=3) {
			System.out.println("Use: java Server [porta servidor] [ip mysql] [porta mysql]"
        	        		  +"\nExemplo: java Server 10000 10.0.0.10 3306"
				+"\n\n");
			return;
		}
		try {
			new ServerOpenChat(Integer.parseInt(args[0]),args[1],args[2]);
		} catch (Exception EstaPorta) {
			System.out.println("erro no seridor");
		}
	}

}
