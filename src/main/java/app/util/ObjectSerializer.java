package app.util;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public final class ObjectSerializer {

    /**
     * Overwrites any existing file. The object must be Serializable.
     */
    public static void serialize( Object object, String fQFileName ){

        try {

            ObjectOutputStream oos = new ObjectOutputStream( new FileOutputStream(fQFileName) );
            oos.writeObject(object);
            oos.close();

            AppLog.logInfo( "ObjectSerializer","Object : " + object.getClass() + " serialized successfully" );

        }catch( Exception ex){
            AppLog.logError("ObjectSerializer","Error Saving Object to File :" + ex.getMessage(), ex);
        }

    }
}
