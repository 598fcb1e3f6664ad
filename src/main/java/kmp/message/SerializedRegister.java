/*
 * Java serialisation wrapper storing a register in its KMP wire form instead of its fields.
 * writeObject writes the bytes produced by register.write; readObject reads the bytes the stream
 * reports available, lets RegisterFactory choose a register from them and then has that register
 * read the same buffer.
 */
package kmp.message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import kmp.factory.RegisterFactory;
import app.telegram.model.KmpBuffer;

public class SerializedRegister implements Serializable {
    public  transient KmpRegister register;

    private void readObject(ObjectInputStream in) throws Exception {
        byte[] buffer = new byte[in.available()];

        in.read(buffer);

        KmpBuffer data = new KmpBuffer(buffer);

        register = RegisterFactory.parseRegister(data);
        register.read(data);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        KmpBuffer data = new KmpBuffer();
        register.write(data);

        out.write(data.toByteArray());
    }

    public SerializedRegister() {

    }

    public SerializedRegister(KmpRegister register) {
        this.register = register;
    }
}
