// Stand-in for the DOIP SDK's operations: those the stand-in network dispatches.
package org.syrorio.doip.codec.operations;

public enum BasicOperations {
    Retrieve, Search, Publish, Subscribe, Unsubscribe;

    public String getName() {
        return name();
    }
}
