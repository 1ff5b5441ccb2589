import java.util.Hashtable;

/**
 * Plain settings holder; only host and userAgent start with values, others at Java defaults.
 */
public final class NetConfig {
    public String host = "m.service.example";
    public String path;
    public int retries;
    public String token;
    public String sessionId;
    public boolean cacheEnabled;
    public boolean useProxy;
    public boolean useSsl;
    public String userName;
    public Hashtable headers;
    public int timeout;
    public String userAgent = "Chlorine/105";
    public String proxyUrl;

    public NetConfig() {
    }
}
