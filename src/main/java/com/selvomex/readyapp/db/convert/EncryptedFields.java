package com.selvomex.readyapp.db.convert;

import com.selvomex.readyapp.db.EncryptedField;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EncryptedFields {

	/**
	 * Least Recently Used cache holding at most 500 entries.
	 */
	@SuppressWarnings("serial")
	private static class FieldCache extends LinkedHashMap<Class<?>,List<Field>> {

		public FieldCache() {
			super(500, 0.7f, true);
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<Class<?>, List<Field>> eldest) {
			return size() > 500;
		}
	}

	// Cache the Field reflection for performance reasons
	private static final FieldCache fieldCache = new FieldCache();

	public static boolean hasEncryptedFields( Class<?> clazz ) {
		return !findEncryptedFields( clazz ).isEmpty();
	}

	public static List<Field> getEncryptedFields( Object object ) {
		return findEncryptedFields( object.getClass() );
	}

	/**
	 * Find all EncryptedField annotated fields
	 *
	 * @param clazz The class we will look through
	 */
	private static synchronized List<Field> findEncryptedFields( Class<?> clazz ) {

		List<Field> fields = fieldCache.get( clazz );
		if ( fields == null ) {
			fields = new ArrayList<Field>();

			for ( app.util.FieldCache.FieldInfo fieldInfo : app.util.FieldCache.getAnnotatedFields( clazz ) ) {
				java.util.Collection<Annotation> annotations = fieldInfo.getAnnotations();
				for ( Annotation annotation : annotations ) {
					Class<? extends Annotation> t = annotation.annotationType();
					if ( !t.equals( EncryptedField.class ) ) {
						continue;
					}

					EncryptedField dbcf = (EncryptedField) annotation;
					if ( !dbcf.foreign() ) {
						// Ensure that EncryptedField is applied on String fields only
						Field field = fieldInfo.getField();
						if ( !field.getType().isAssignableFrom( String.class ) ) {
							throw new RuntimeException( "Fields annotated with EncryptedField must be type of String" );
						}
					}

					fields.add( fieldInfo.getField() );
				}
			}

			fieldCache.put( clazz, fields );
		}

		return fields;
	}

	/**
	 * Decrypt all the annotated @EncryptedField fields in the source object instance.
	 * <p>
	 * @param source Object with the annotated fields
	 * @param interceptForeign For any annotated fields of type foreign, enforce deep transformation
	 */
	public static void decryptFields( StringCipher crypto, Object source, boolean interceptForeign ) {
		// After this, either a value had no annotation or they have been decrypted
		for ( Field field : getEncryptedFields( source ) ) {
			EncryptedField annotation = field.getAnnotation( EncryptedField.class );

			if ( !annotation.foreign() ) {
				decryptField( crypto, source, field );
			}
			else if ( interceptForeign ) {
				decryptForeignField( crypto, source, field, true );
			}
		}
	}

	/**
	 *
	 * Decrypt the value of the field in source described by field.  The new value of field is set in the object source itself.
	 *
	 * @param field The field we want to write the decrypted string to.
	 * @param source The source object which we want to decrypt.
	 *
	 * @return The previous (encrypted) value of the field. Null if the field is null.
	 */
	public static String decryptField( StringCipher crypto, Object source, Field field ) {
		String value = (String) readStringField( source, field );
		if ( value != null ) {
			writeField( source, field, crypto.decrypt( value ) );
		}
		return value;
	}

	public static Object decryptForeignField( StringCipher crypto, Object source, Field field, boolean interceptForeign ) {
		Object value = readField( source, field );
		if ( value != null ) {
			decryptFields( crypto, value, interceptForeign );
			writeField( source, field, value );
		}
		return value;
	}

	/**
	 *
	 * Encrypt the string value of the field in source described by field.  The new value of field is set in the object source itself.
	 *
	 * @param field The field we want to write the encrypted string to.
	 * @param source The source object for which we want to encrypt.
	 *
	 * @return The previous (unencrypted) value of the field. Null if value was not set.
	 */
	public static String encryptField( StringCipher crypto, Object source, Field field ) {
		String value = (String) readStringField( source, field );
		if ( value != null ) {
			writeField( source, field, crypto.encrypt( value ) );
		}
		return value;
	}

	/**
	 *
	 * Read the raw string value of the field in source described by field.
	 *
	 * @param field The field we want to read.
	 * @param source The source object for which we want to read.
	 *
	 * @return Value of the field represented as a string.
	 */
	public static Object readStringField( Object source, Field field ) {
		Object value = null;
		try {
			if ( !field.isAccessible() ) {
				field.setAccessible( true );
			}
			value = (String) field.get( source );
		}
		catch ( IllegalAccessException e ) {
			e.printStackTrace();
		}
		return value;
	}

	public static Object readField( Object source, Field field ) {
		Object value = null;
		try {
			if ( !field.isAccessible() ) {
				field.setAccessible( true );
			}
			value = field.get( source );
		}
		catch ( IllegalAccessException e ) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 *
	 * Write a value into the field in the target object.
	 *
	 * @param field The field we want to write into.
	 * @param target The object we want to write the value into.
	 * @param value The value which we want to insert in the field.
	 */
	public static void writeField( Object target, Field field, Object value ) {
		try {
			if ( !field.isAccessible() ) {
				field.setAccessible( true );
			}
			field.set( target, value );
		}
		catch ( IllegalAccessException e ) {
			e.printStackTrace();
		}
	}
}
