package shared.core.packit.signing.certificates;

import f.b.b.signing.SignedDataExtractor;

/**
 * The trusted CA bundle and accepted intermediate thumbprints that signed update packages and
 * frequency licences are checked against.
 */
public interface CaBundleStore extends SignedDataExtractor {
}
