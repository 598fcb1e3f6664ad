/*
 * Supplies the AES CBC transformation with X9.23 padding to the shared cipher base.
 */
package app.crypto;

public class AesCbcX923Padding extends AesCipherBase {
    @Override
    public String transformName() {
        return "AES/CBC/X9.23Padding";
    }
}
