// Stand-in for the DOIP SDK's SM2 signer: it only holds the key pair; nothing here signs.
package org.syrorio.doip.encrypt;

import org.zz.gmhelper.SM2KeyPair;

public class SM2Signer {
    final SM2KeyPair keyPair;

    public SM2Signer(SM2KeyPair keyPair, boolean firstOption, boolean secondOption) {
        this.keyPair = keyPair;
    }
}
