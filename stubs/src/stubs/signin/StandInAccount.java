// The one account that the Facebook and LinkedIn sign-in stand-ins (com.facebook, com.linkedin.platform)
// log in as. Their profile requests answer with these fields.
package stubs.signin;

public final class StandInAccount {
    public static final String ID = "100000000000001";
    public static final String NAME = "Giulia";
    public static final String SURNAME = "Ferri";
    public static final String EMAIL = "giulia.ferri@example.org";

    private StandInAccount() {
    }
}
