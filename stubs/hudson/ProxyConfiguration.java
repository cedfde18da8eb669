// Stand-in for the Jenkins class hudson.ProxyConfiguration: proxy settings and HTTP builders.
package hudson;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;

import jenkins.model.Jenkins;

public class ProxyConfiguration {
    private final String name;
    private final int port;
    private final String userName;
    private final String password;
    private final String noProxyHost;

    public ProxyConfiguration(String name, int port, String userName, String password, String noProxyHost) {
        this.name = name;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.noProxyHost = noProxyHost;
    }

    public String getName() { return name; }
    public int getPort() { return port; }
    public String getNoProxyHost() { return noProxyHost; }
    public String getUserName() { return userName; }
    public String getSecretPassword() { return password; }

    public static HttpClient.Builder newHttpClientBuilder() {
        HttpClient.Builder builder = HttpClient.newBuilder();
        Jenkins jenkins = Jenkins.getInstanceOrNull();
        if (jenkins != null && jenkins.proxy != null) {
            // Sets only the proxy address and ignores noProxyHost and the credentials, unlike
            // Jenkins, which also honours no-proxy hosts and sets a proxy authenticator.
            builder.proxy(ProxySelector.of(InetSocketAddress.createUnresolved(jenkins.proxy.name, jenkins.proxy.port)));
        }
        return builder;
    }

    public static HttpRequest.Builder newHttpRequestBuilder(URI uri) {
        return HttpRequest.newBuilder(uri);
    }
}
