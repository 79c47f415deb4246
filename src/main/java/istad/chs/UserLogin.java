package istad.chs;

import valdetor.locator.Locator;
import valdetor.locator.ServerProperties;

/**
 * The logged-in user. Its context is opened once, from the Database and Login settings.
 */
public class UserLogin {
    private static UserContext context;

    public static synchronized UserContext getContext() throws Exception {
        if (context == null) {
            ServerProperties db = Locator.getInstance().locateServer("Database");
            context = new UserContext(db.get("url"), db.get("user"), db.get("password"),
                    Locator.getInstance().locateServer("Login").get("userid"));
        }
        return context;
    }
}
