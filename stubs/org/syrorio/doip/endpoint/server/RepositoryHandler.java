// Stand-in for the DOIP SDK's repository handler: the repository operations an endpoint serves.
package org.syrorio.doip.endpoint.server;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

public interface RepositoryHandler {
    DoipMessage handleHello(DoipMessage request);

    DoipMessage handleListOps(DoipMessage request);

    DoipMessage handleCreate(DoipMessage request);

    DoipMessage handleUpdate(DoipMessage request);

    DoipMessage handleDelete(DoipMessage request);

    DoipMessage handleRetrieve(DoipMessage request);
}
