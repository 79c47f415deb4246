package valdetor.locator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Finds the settings of the servers the program talks to. They are read once from
 * settings.properties in the working directory, or from the file that the system property
 * settings.file names, as entries of the form name.key=value.
 */
public class Locator {
    private static Locator instance;

    private final Properties props = new Properties();

    private Locator() throws IOException {
        try (InputStream in = new FileInputStream(System.getProperty("settings.file", "settings.properties"))) {
            props.load(in);
        }
    }

    public static synchronized Locator getInstance() throws IOException {
        if (instance == null) {
            instance = new Locator();
        }
        return instance;
    }

    /** The entries of the named server, keyed without the name and its dot. */
    public ServerProperties locateServer(String strName) {
        ServerProperties sp = new ServerProperties();
        for (String strEntry : props.stringPropertyNames()) {
            if (strEntry.startsWith(strName + ".")) {
                sp.put(strEntry.substring(strName.length() + 1), props.getProperty(strEntry));
            }
        }
        return sp;
    }
}
