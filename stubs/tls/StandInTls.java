/*
 * Stand-in material, not the product's: the TLS certificate that the stand-ins (update server,
 * relay) serve on this machine. The build makes it with keytool (pom.xml, stand-in-tls.p12); the
 * tests and the start trust it through the JVM's trust store, a setting of the host.
 */
package tls;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInTls {
    private StandInTls() {
    }

    public static SSLContext context() throws Exception {
        char[] password = "stand-in".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stand-in.keystore", "target/stand-in-tls.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
