package thirdlogin;

/**
 * Stand-in for an outside third-party sign-in service (the login screen's second), answering as
 * FirstSignIn does under its own provider name.
 */
public class SecondSignIn extends FirstSignIn {

    @Override
    protected String provider() {
        return "second";
    }
}
