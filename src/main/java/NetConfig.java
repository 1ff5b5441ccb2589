import java.util.Hashtable;

/**
 * One request to the notes service and its reply; only host and userAgent start with values,
 * others at Java defaults.
 */
public final class NetConfig {
    public String host = "m.service.example";
    public String path;
    public int action;
    public String body;
    public String response;
    public boolean failed;
    public boolean quit;
    public boolean parseJson;
    public String progress;
    public Hashtable json;
    public int retries;
    public String userAgent = "Chlorine/105";
    public String cookie;

    public NetConfig() {
    }
}
