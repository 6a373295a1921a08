// Stand-in for the DOIP SDK's DOA client: finds the endpoint served under a doId.
package org.syrorio.doip.audit;

import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.encrypt.SM2Signer;

public class AuditDoaClient {
    public AuditDoaClient(String doid, EndpointConfig config, SM2Signer signer) {
    }

    public AuditDoipClient convertDoidToRepo(String doId) {
        return new AuditDoipClient(doId);
    }
}
