// Stand-in for the DOIP SDK's kinds of published message.
package org.syrorio.doip.endpoint.event;

public enum PublishMessageType {
    Data
}
