// Stand-in for the SM2 key pair: it only holds the keys' text; nothing here signs or verifies.
package org.zz.gmhelper;

import com.google.gson.Gson;

public class SM2KeyPair {
    public String publicKey;
    public String privateKey;

    public static SM2KeyPair fromJson(String json) {
        return new Gson().fromJson(json, SM2KeyPair.class);
    }
}
