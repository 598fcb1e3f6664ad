package shared.core.packit.signing.certificates;

import f.b.b.signing.CmsSignedDataExtractor;

import java.io.InputStream;

/**
 * CA bundle read from a PEM stream (the app's raw CA bundle resource) with the intermediate
 * thumbprints from its string array; a null bundle trusts nothing, so every signature is refused.
 */
public class PackItCertStore extends CmsSignedDataExtractor implements CaBundleStore {

    public PackItCertStore(InputStream caBundle, String[] intermediateThumbprints) {
        super(caBundle, intermediateThumbprints);
    }
}
