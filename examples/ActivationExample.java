/*
 * Command-line program that checks this machine's licence through the library and prints the
 * result. It points the library's store at a properties file before Instance.of, since the
 * instance id for the product is kept in that store. It then loads the licence-checking public key
 * and, if given, parses a licence file. It registers the instance with operating-system and CPU
 * metrics and prints the state that all of this produced.
 */
import com.elvevik.activation.ActivationHelper;
import com.elvevik.activation.ActivationStatus;
import com.elvevik.activation.Instance;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * An application that checks its licence with the library.
 * Arguments: store.properties product-id public-key.pem [licence-file]
 */
public class ActivationExample {
    public static void main(String[] args) throws Exception {
        // With fewer than three arguments it prints usage and exits with status 2; the licence
        // file is the only optional argument.
        if (args.length < 3) {
            System.err.println("usage: ActivationExample <store.properties> <product-id> <public-key.pem> [licence-file]");
            System.exit(2);
        }
        Instance.configureStorePath(Path.of(args[0]));
        Instance instance = Instance.of(args[1]);
        String publicKey = ActivationHelper.readPublicKeyBase64(Path.of(args[2]));
        // readPublicKeyBase64 returns only the Base64 body of the PEM file, and initialize accepts
        // that bare form, so the body is turned back into a stream here.
        ActivationHelper.initialize(instance, new ByteArrayInputStream(publicKey.getBytes(StandardCharsets.UTF_8)));
        if (args.length > 3) {
            ActivationHelper.parseLicense(instance, Files.readString(Path.of(args[3])));
        }
        // Registration sends the heartbeat, and the metrics map travels in its body under
        // "metrics".
        ActivationHelper.registerInstance(instance, null, "com.elvevik", "activation", "Activation example",
                Map.of("os", System.getProperty("os.name"), "cpus", Runtime.getRuntime().availableProcessors()));

        // Each optional field prints "-" when absent; the dates are printed through toString.
        ActivationStatus state = ActivationHelper.getLicenseState(instance);
        System.out.println("instance id:      " + instance.instanceId());
        System.out.println("licence active:   " + ActivationHelper.isLicenseActive(instance));
        System.out.println("status:           " + state.status());
        System.out.println("edition:          " + state.edition().orElse("-"));
        System.out.println("customer:         " + state.customerName().orElse("-"));
        System.out.println("expiry date:      " + state.expiryDate().map(Object::toString).orElse("-"));
        System.out.println("secure timestamp: " + state.secureServerTimestamp().map(Object::toString).orElse("-"));
    }
}
