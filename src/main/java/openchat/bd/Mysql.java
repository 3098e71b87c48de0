/*
 * Wraps a MySQL database of users and their contacts behind simple calls the chat server uses for
 * accounts, login state and contact lists. The constructor opens one JDBC connection and a shared
 * Statement, and most lookups run through that Statement and keep their cursor in the shared
 * Resultado field, so each query replaces the previous one's results. A user counts as online
 * while the ip column is anything but "0": UserLogin writes the address and port, and UserLogout
 * resets both to "0". Errors are printed and turned into false, 0 or the last stored string rather
 * than thrown.
 */
package openchat.bd;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

public class Mysql {
	/**
	 * Single connection shared by every method; it stays null if both connection attempts fail.
	 */
	private Connection conexao;
	/**
	 * Reused by the queries that build their SQL by concatenating numeric ids; executing a new
	 * query on a Statement closes the ResultSet it returned before.
	 */
	private Statement comando;
	/**
	 * Overwritten by nearly every query method, so a cursor read here is only valid until the next
	 * call on this instance.
	 */
	private ResultSet Resultado,ResultFlag;
	private String local ="";
        /**
         * Kept so ReturnContactList can open a second instance against the same server.
         */
        private String Host,Port;
	
	//construtores
	public Mysql (String userhost,String userport) {
		//carrega driver
		try {
			// Loads the MySQL driver class so DriverManager can resolve the jdbc:mysql URL below.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			Host=userhost;
			Port=userport;
		} catch (Exception e) {
			System.out.print("Erro no driver\n");
			System.out.println(e.getMessage());
		}
		//estabelece conexao
		try {
			// Connects to the openchat schema; if this fails, a second attempt is made with
			// another account name.
			conexao=DriverManager.getConnection("jdbc:mysql://"+userhost+":"+userport+"/openchat?user=chatuser&password=PASSWORD");
		} catch (SQLException e) {
			System.out.println("Erro abrir banco de dados, tentando novamente...(na puc)");
			System.out.println(e.getMessage());
			try {
				conexao=DriverManager.getConnection("jdbc:mysql://"+userhost+":"+userport+"/openchat?user=openchat&password=PASSWORD");
			} catch (SQLException ExcessaoMySql) {System.out.println("Nao consegui abrir banco de dados !");}
		}
		// The statement is created only when one of the two connection attempts succeeded.
		if (conexao!=null) try	{comando=conexao.createStatement();} catch (SQLException ExcessaoMySql) {
			System.out.println("Impossivel criar comando");
		}
	}
	//fim construtores
	public void Close() { //fecha a conexao com o banco de dados
		if (conexao!=null) try {conexao.close();} catch (SQLException ExcessaoMySql) {System.out.println("Erro ao fechar conexao");}
	}
	public static void main(String[] args) {
		///principal
	}
	
	//inicio partes publicas
	public boolean UserLogin(int UserId,String Password,String Ip,int Port) {
		boolean Resultado=false;
	    if (TestUserIdent(UserId,Password)) {
	    	String controlip=ReturnUserIp(UserId);
	    	if (controlip.equals("0")) {
	    		// The ip is bound as a parameter, while the int port and id are concatenated into
	    		// the SQL text.
	    		try {PreparedStatement atualizar=conexao.prepareStatement("Update users SET ip=?,port='"+Port+"' WHERE id='"+UserId+"' ");atualizar.setString(1,Ip);atualizar.executeUpdate();atualizar.close();Resultado=true;} catch (SQLException ExcessaoMySql) {System.out.println("erro login");}
	    	}
	    }
	    return Resultado;
	}
	/**
	 * Mirror of UserLogin: it needs valid credentials and an online user, then resets ip and port
	 * to "0".
	 */
	public boolean UserLogout(int UserId,String Password) {
		if (TestUserIdent(UserId,Password))
			if (!ReturnUserIp(UserId).equals("0"))	{
				try {comando.executeUpdate("Update users SET ip='0',port='0' WHERE id='"+UserId+"' ");return true;} catch (SQLException ExcessaoMySql){
					System.out.println("erro logout");
				}
		}
		return false;
	}
	/**
	 * Creates a user with a random unused id and returns that id, or 0 if the insert fails.
	 */
	public int NewUser(String Login,String Email,String Name,String Password,String City,String Info) {
		boolean Disponivel=true;
		Random GerarId=new Random();
		int IdNovo=0;
		
		do {
			// The upper bound grows with the user count so free ids stay easy to find; with 5
			// users, nextInt(10005) yields 0 to 10004.
			IdNovo=GerarId.nextInt(QtUsers()+10000);
			// For example, 437 becomes 1437, so ids fall between 1000 and QtUsers()+9999.
			if (IdNovo<1000) IdNovo+=1000; //o minimo identificador tem quatro digitos
			// Draws again while the id is taken; a read error inside ExistUser returns false and
			// also ends the loop.
			Disponivel=ExistUser(IdNovo);
		} while (Disponivel);
		try {
			// Parameters follow the column list, so index 5 is Info and 6 is City even though the
			// method takes City first; ip and port start as "0", so a new user is offline.
			PreparedStatement inserir=conexao.prepareStatement("INSERT INTO users(login,email,name,id,password,info,city,ip,port) values(?,?,?,'"+IdNovo+"',?,?,?,'0','0')");
			inserir.setString(1,Login);
			inserir.setString(2,Email);
			inserir.setString(3,Name);
			inserir.setString(4,Password);
			inserir.setString(5,Info);
			inserir.setString(6,City);
			inserir.executeUpdate();
			inserir.close();
		} catch (SQLException Excessao) {System.out.println("Erro em inserrir"); IdNovo=0;}	
		
		return IdNovo;
	}
	/**
	 * Deletes only after TestUserIdent confirms the password, and the DELETE repeats the password
	 * check in its WHERE clause.
	 */
	public boolean DeleteUser(int IdUser,String Password) {
		if (TestUserIdent(IdUser,Password)) {
			//senha igual a do banco de dados agora vou excluir
			try	{
				PreparedStatement excluir=conexao.prepareStatement("DELETE FROM users WHERE id= '"+IdUser+"' AND password=?");
				excluir.setString(1,Password);
				excluir.executeUpdate();
				excluir.close();
			} catch (SQLException ExcessaoMySql) {
				System.out.println("Erro em pagar id");
				return false;
			}	
			return true;
		} //fim se tiver que deletar
		return false;
	}
	/**
	 * Overwrites all six profile columns of the given id without checking the password; true means
	 * the statement ran, not that a row matched.
	 */
	public boolean UpdateUser(int userId,String Login,String Email,String Name,String Password,String City,String Info) {
		boolean Resultado=false;
		try {
			PreparedStatement atualizar=conexao.prepareStatement("Update users SET login=?,email=?,name=?,password=?,info=?,city=? WHERE id='"+userId+"' ");
			atualizar.setString(1,Login);
			atualizar.setString(2,Email);
			atualizar.setString(3,Name);
			atualizar.setString(4,Password);
			atualizar.setString(5,Info);
			atualizar.setString(6,City);
			atualizar.executeUpdate();
			atualizar.close();
			Resultado=true;
		} catch (SQLException Excessao) {System.out.println("erro em atualizar");}
		return Resultado;
	}
	/**
	 * Each ReturnUser getter runs a one-row query on comando, moves to its first row and reads one
	 * column into the shared local field before returning it.
	 */
	public String ReturnUserLogin(int UserId) {
		try	{
			Resultado=comando.executeQuery("SELECT id,login FROM users WHERE id= '"+UserId+"'");
			// With no matching row, first() finds nothing, so the column read below fails, its
			// message is printed and local keeps its earlier value.
			Resultado.first();
		} catch(SQLException ExcessaoMySql) {
		    System.out.println("Erro ao logar");
	    }
		try	{local=Resultado.getString("login");} catch (SQLException Excessao) {System.out.println("Impossivel ver coluna");}
		return local;
	}
	public String ReturnUserIp(int UserId) {
		try	{
			Resultado=comando.executeQuery("SELECT id,ip FROM users WHERE id= '"+UserId+"'");
			Resultado.first();
		} catch(SQLException ExcessaoMySql) {
		    System.out.println("Erro ao logar");
	    }
		
		try	{local=Resultado.getString("ip");} catch (SQLException Excessao) {System.out.println("Impossivel ver coluna");}
		return local;
	}
	/**
	 * Defaults to 0, which is also the stored port of an offline user.
	 */
	public int ReturnUserPort(int UserId) {
		int Port=0;
		try	{
			Resultado=comando.executeQuery("SELECT id,port FROM users WHERE id= '"+UserId+"'");
			Resultado.first();
		} catch(SQLException ExcessaoMySql) {
		    System.out.println("Erro ao logar");
	    }
		
		try	{Port=Resultado.getInt("port");} catch (SQLException Excessao) {System.out.println("Impossivel ver coluna");}
		return Port;
	}
	public String ReturnUserName(int UserId) {
		try	{
			Resultado=comando.executeQuery("SELECT id,name FROM users WHERE id= '"+UserId+"'");
			Resultado.first();
		} catch(SQLException ExcessaoMySql) {
		    System.out.println("Erro ao logar");
	    }
		try	{local=Resultado.getString("name");	} catch (SQLException Excessao) {System.out.println("Impossivel ver coluna");}
		return local;
	}
	public String ReturnUserEmail(int UserId) {
		try	{
			Resultado=comando.executeQuery("SELECT id,email FROM users WHERE id= '"+UserId+"'");
			Resultado.first();
		} catch(SQLException ExcessaoMySql) {
		    System.out.println("Erro ao logar");
	    }
		try	{local=Resultado.getString("email");} catch (SQLException Excessao) {System.out.println("Impossivel ver coluna");}
		return local;
	}
	public String ReturnUserInfo(int UserId) {
		try	{
			Resultado=comando.executeQuery("SELECT id,info FROM users WHERE id= '"+UserId+"'");
			Resultado.first();
		} catch(SQLException ExcessaoMySql) {
		    System.out.println("Erro ao logar");
	    }
		try	{local=Resultado.getString("info");} catch (SQLException Excessao) {System.out.println("Impossivel ver coluna");}
		return local;
	}
	public String ReturnUserCity(int UserId) {
		try	{
			Resultado=comando.executeQuery("SELECT id,city FROM users WHERE id= '"+UserId+"'");
			Resultado.first();
		} catch(SQLException ExcessaoMySql) {
		    System.out.println("Erro ao logar");
	    }
		try	{local=Resultado.getString("city");} catch (SQLException Excessao) {System.out.println("Impossivel ver coluna");}
		return local;
	}
	/**
	 * Finds an id by email and returns it as a string; the email is bound as a parameter because
	 * it is free text.
	 */
	public String ReturnUserId(String Email) {
		try	{
			PreparedStatement consulta=conexao.prepareStatement("SELECT id,email FROM users WHERE email= ?");
			consulta.setString(1,Email);
			Resultado=consulta.executeQuery();
			Resultado.first();
		} catch(SQLException ExcessaoMySql) {
		    System.out.println("Erro ao logar");
	    }
		try {
			local=Resultado.getString("id");	
		} catch (SQLException Excessao) {System.out.println("Impossivel ver coluna");}
		return local;
	}
	/**
	 * Counts rows with this id and password; any nonzero count means the pair is valid, and a
	 * failed read gives false.
	 */
	public boolean TestUserIdent(int UserId,String Password) { 
		try	{
			PreparedStatement consulta=conexao.prepareStatement("SELECT count(*) as OK FROM users WHERE id= '"+UserId+"' AND password=?");
			consulta.setString(1,Password);
			Resultado=consulta.executeQuery();
			Resultado.first();
		} catch(SQLException ExcessaoMySql) {
		    System.out.println("Erro ao logar");
	    }
		try	{return (Resultado.getInt("OK")!=0);} catch (SQLException ExcessaoMySql) {
			   System.out.println("Erro em ExistUser");
		    }
		return false;
	}
	/**
	 * Number of users, which NewUser uses to size its id range; it is 0 when the count cannot be
	 * read.
	 */
	public int QtUsers() {
		try {
			Resultado=comando.executeQuery("SELECT count(*) as Qtde FROM users");
		} catch (SQLException Excessao) {System.out.println("Erro Allusers");}
		try {
			Resultado.first();
		} catch (SQLException Excessao) {System.out.println("Erro allusers");}
		int Testar=0;
		try {
			Testar=Resultado.getInt("Qtde");
		} catch (SQLException Excessao) {
			System.out.println("Erro em ExistUser");
		}
		return Testar;
	}
	/**
	 * True when at least one row has this id; NewUser relies on this to reject taken ids.
	 */
	public boolean ExistUser(int UserId) {
		try	{
			Resultado=comando.executeQuery("SELECT count(*) as Exist FROM users WHERE id= '"+UserId+"'");
		} catch(SQLException ExcessaoMySql) {
		    System.out.println("Erro exist usuario");
	    }
		try {
			Resultado.first();

		} catch (SQLException sqle3) {
			System.out.println("Erro exist user first");
		}
		try {
			return (Resultado.getInt("Exist")!=0);
		} catch (SQLException sqle4) {
			System.out.println("Erro em ExistUser");
		}
		return false;
	}
	/**
	 * Inserts only when both users exist and the pair is not yet stored, so this method never
	 * duplicates a pair; rows are directed (owner id, contact), so the contact does not get the
	 * owner back.
	 */
	public boolean AddUserContact(int intIdUser,int intIdContact) { //Add a lista de um usuario, outro usuario
	if (ExistUser(intIdUser)&&ExistUser(intIdContact)&&(!ExistContactUser(intIdUser,intIdContact))) //verifica se existe mesmo e tambem se nao esta na lista
		try {
			comando.executeUpdate("INSERT INTO contacts(id,contact) values('"+intIdUser+"','"+intIdContact+"')");
			return true;
		} catch (SQLException sqle) {
			System.out.println("Erro ao cadastrar contato");System.out.println(sqle.getMessage());
		};
	return false;
	}//fim add user contact
	/**
	 * Removes just the (owner, contact) row; the reverse pair, if any, stays.
	 */
	public boolean DeleteUserContact(int intIdUser,int intIdContact) { //deleta um contato da lista de um usuario
	if (ExistUser(intIdUser)&&ExistContactUser(intIdUser,intIdContact)) {
		try {
			comando.executeUpdate("DELETE FROM contacts WHERE contact ='"+intIdContact+"' and id='"+intIdUser+"'");
			return true;
			}catch (SQLException sqle4) {
				System.out.println("Erro ao deletar contato");System.out.println(sqle4.getMessage());
		}
	}
	return false;
	}
	/**
	 * Counts rows for this directed pair; a failed read leaves the result false.
	 */
	public boolean ExistContactUser(int intIdUser,int intIdContact) { //verifica se um usuario ja esta cadastrado em outro usuario
		boolean resultado=false;
		try {
			Resultado=comando.executeQuery("SELECT count(id) as E FROM contacts WHERE contact ='"+intIdContact+"' and id ='"+intIdUser+"'");
		} catch (SQLException sqle8) {
			System.out.println("Erro verificar contato em lista 1");System.out.println(sqle8.getMessage());
		};
		try {
			Resultado.first();
		} catch (SQLException sqle3) {
			System.out.println("Erro exist user first");
		}
		try {
			resultado=(Resultado.getInt("E")!=0);
		} catch (SQLException sqle2) {
			System.out.println("Erro em contact user");
		}
		return resultado;
	}
	/**
	 * Builds "ContactList" followed by "###id###login###ip###port" for each contact; one offline
	 * contact 1437 gives "ContactList###1437###someone###0###0".
	 */
	public String ReturnContactList(int IdUser) {
	String resultado="ContactList";
	String delimitador="###";
	// The per-contact lookups run on bd because calling them on this instance would reuse comando
	// and reassign Resultado, closing the cursor being iterated here.
	Mysql bd=new Mysql(Host,Port);//mysql secundario, para nao perder o resultado em andamento
	try {
		Resultado=comando.executeQuery("SELECT * FROM contacts WHERE id= '"+IdUser+"'");
	} catch (SQLException sqle2) {
		System.err.println("Erro ao pesquisar lista de usuarios");
		System.err.println(sqle2.getMessage());
	}
	try {
		if (!Resultado.wasNull()) Resultado.first();
	} catch (SQLException sqle3) {
		System.err.println("Erro indexando lista uauario");
		System.err.println(sqle3.getMessage());
	}
	try {
		// An empty result leaves the cursor off the first row, so the list is just "ContactList".
		if (Resultado.isFirst()) {
			while (!Resultado.isAfterLast()) {
				int contactid=Resultado.getInt("contact");
				// Each contact costs three extra queries on the secondary connection: login, ip
				// and port.
				resultado=resultado+delimitador+contactid+delimitador+bd.ReturnUserLogin(contactid)+delimitador+bd.ReturnUserIp(contactid)+delimitador+bd.ReturnUserPort(contactid);
				Resultado.next();
			} }
	} catch (SQLException sqle) {
		System.err.println("Erro ao FORMAR lista de usuarios");
		System.err.println(sqle.getMessage());
	}
	// Closes the secondary connection opened at the start.
	bd.Close();
	return resultado;	
	}

	/**
	 * Lists users as "OnlineUsers" followed by "###id###login###ip###port" per user; online users
	 * always appear, and offline ones only when IncluirOff is 0.
	 */
	public String ReturnUsers(int IncluirOff) {//formato de lista de usuarios
		String resultado="OnlineUsers";
		String delimitador="###";
		try {
			// Reads every user, so the loop below decides per row whether to include it.
			Resultado=comando.executeQuery("SELECT login,ip,id,port FROM users");
		} catch (SQLException sqle2) {
			System.err.println("Erro ao pesquisar lista de usuarios");
			System.err.println(sqle2.getMessage());
		}
		try {
			if (!Resultado.wasNull()) Resultado.first();
		} catch (SQLException sqle3) {
			System.err.println("Erro indexando lista uauario");
			System.err.println(sqle3.getMessage());
		}
		try {
			if (Resultado.isFirst()) {
				while (!Resultado.isAfterLast()) {
					String ip=Resultado.getString("ip");
					if (!ip.equals("0")) { //quer dizer que ta online
						int idc=Resultado.getInt("id");
						String log=Resultado.getString("login");
						String port=Resultado.getString("port");
						resultado=resultado+delimitador+idc+delimitador+log+delimitador+ip+delimitador+port;
					} else if (IncluirOff==0) { //se tive que incluir offline
						int idc=Resultado.getInt("id");
						String log=Resultado.getString("login");
						// Here ip is "0", so an offline entry reads "###id###login###0###0"
						// regardless of the stored port.
						resultado=resultado+delimitador+idc+delimitador+log+delimitador+ip+delimitador+"0";
					}
					// Advancing past the last row makes isAfterLast true and ends the loop.
					Resultado.next();
					
				} }
		} catch (SQLException sqle) {
			System.err.println("Erro ao FORMAR lista de usuarios");
			System.err.println(sqle.getMessage());
		}
		return resultado;
	}
}
