// Stand-in for the DOIP SDK's response codes.
package org.syrorio.doip.codec.doipMessage;

public enum DoipResponseCode {
    Success, Declined, Invalid, UnKnownError
}
