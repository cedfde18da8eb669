// Stand-in for the Jenkins class of the host program: only the instance and its proxy setting.
package jenkins.model;

import hudson.ProxyConfiguration;

public class Jenkins {
    private static Jenkins instance;

    public ProxyConfiguration proxy;

    public Jenkins() {
        // Unlike Jenkins, every new instance replaces the one getInstanceOrNull returns.
        instance = this;
    }

    public static Jenkins getInstanceOrNull() {
        return instance;
    }
}
