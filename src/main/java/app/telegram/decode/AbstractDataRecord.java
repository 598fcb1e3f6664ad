/*
 * Base for configurable frames that carry a public data field type.
 */
package app.telegram.decode;

public abstract class AbstractDataRecord implements ConfigurableFrame {

    public DataFieldType dataType;

    protected AbstractDataRecord(DataFieldType dataType){
        this.dataType = dataType;
    }
}
