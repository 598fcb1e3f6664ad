/*
 * Supplies the AES CBC no-padding transformation to the shared cipher base.
 */
package app.crypto;

public class AesCbcNoPadding extends AesCipherBase {
    @Override
    public String transformName() {
        return "AES/CBC/NoPadding";
    }
}
