// Stand-in for the host platform: the server address (system property host.url).
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("host.url", "http://localhost");
    }
}
