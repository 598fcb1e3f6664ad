/*
 * Supplies the AES counter-mode transformation without padding to the shared cipher base.
 */
package app.crypto;

public class AesCtrNoPadding extends AesCipherBase {
    @Override
    public String transformName() {
        return "AES/CTR/NoPadding";
    }
}
