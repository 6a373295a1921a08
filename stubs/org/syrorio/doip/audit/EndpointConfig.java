// Stand-in for the DOIP SDK's endpoint configuration: the config's fields.
package org.syrorio.doip.audit;

public class EndpointConfig {
    public String prefix;
    public String repoName;
    public String routerURI;
    public String publicKey;
    public String privateKey;

    public String getDoId() {
        return prefix + "/" + repoName;
    }
}
