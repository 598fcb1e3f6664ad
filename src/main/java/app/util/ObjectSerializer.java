/*
 * Writes an object to a file with Java serialization and logs success or failure.
 */
package app.util;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public final class ObjectSerializer {

    public static void serialize( Object object, String fQFileName ){

        try {

            try ( FileOutputStream fos = new FileOutputStream(fQFileName);
                  ObjectOutputStream oos = new ObjectOutputStream( fos ) ) {
                oos.writeObject(object);
            }

            AppLog.logInfo( "ObjectSerializer","Object : " + object.getClass() + " serialized successfully" );

        }catch( Exception ex){
            AppLog.logError("ObjectSerializer","Error Saving Object to File :" + ex.getMessage(), ex);
        }

    }
}
