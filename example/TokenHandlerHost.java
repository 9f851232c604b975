// Example: does the part of the host that loads a token handler, and no more.
//   generate USER PASSWORD   prints the token
//   validate TOKEN           prints the user's name
//   validate USER TOKEN      prints true or false
// A null result prints as null; the handler's own log messages go to standard error.
import com.ibm.lwi.security.interfaces.ITokenHandlerFragment;
import com.ibm.lwi.security.tokenhandlers.ess.LTPAHandler;

public class TokenHandlerHost
{
    public static void main(String[] args)
    {
        ITokenHandlerFragment tokenHandler = new LTPAHandler();

        if (args.length == 3 && args[0].equals("generate"))
        {
            System.out.println(tokenHandler.generateToken(args[1], args[2]));
        }
        else if (args.length == 2 && args[0].equals("validate"))
        {
            System.out.println(tokenHandler.validateToken(args[1]));
        }
        else if (args.length == 3 && args[0].equals("validate"))
        {
            System.out.println(tokenHandler.validateToken(args[1], args[2]));
        }
        else
        {
            System.err.println("usage: generate USER PASSWORD | validate TOKEN | validate USER TOKEN");
        }
    }
}
