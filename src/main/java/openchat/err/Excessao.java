package openchat.err;

// Classe Excessao serve para capturar os erros do sistema
public class Excessao extends Exception
{
  private static final String[] mens = {"Erro ao inicializar o driver do Banco de Dados"};

  public Excessao(int e){
    super(mens[e]);
  }

  public static void msg(int e) throws Excessao{
    throw new Excessao(e);
  }

}
