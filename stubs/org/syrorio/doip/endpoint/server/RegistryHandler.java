// Stand-in for the DOIP SDK's registry handler: the search a registry endpoint serves.
package org.syrorio.doip.endpoint.server;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

public interface RegistryHandler {
    DoipMessage handleSearch(DoipMessage request);
}
