package com.selvomex.readyapp.db.convert;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.EncryptedField;
import com.selvomex.readyapp.db.RecordDao;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 *
 * A simple helper class for ORMLite DAOs that does transparent cryptographic transformations.
 * The class delegates all DAO methods to a Dao provided in the constructor and encrypts
 * annotated fields on create and update, restoring their original values afterwards.
 *
 * Only fields annotated with EncryptedField will be transformed. All other fields will
 * pass through unmodified.
 */

public class EncryptingDao<T,ID> implements RecordDao<T, ID> {

	private final Dao<T, ID> dao;
	private final StringCipher crypto;
	private final HashMap<Field,String> pendingValues = new HashMap<Field,String>();

	/**
	 * Create a new instance delegating to dao and encrypting with crypto.
	 */
	public EncryptingDao( Dao<T, ID> dao, StringCipher crypto ) {
		if ( dao == null ) {
			throw new NullPointerException( "Dao must not be null" );
		}
		if ( crypto == null ) {
			throw new NullPointerException( "Crypto must not be null" );
		}
		this.dao = dao;
		this.crypto = crypto;
	}

	private void encryptFields(T object, List<Field> fields) {
		for( Field field : fields ) {
			EncryptedField annotation = field.getAnnotation( EncryptedField.class );
			if ( !annotation.foreign() ) {
				String encrypted = EncryptedFields.encryptField( crypto, object, field );
				if ( encrypted != null ) {
					pendingValues.put( field, encrypted );
				}
			}
		}
	}

	private void restoreFields( T object, List<Field> fields ) {
		for ( Field field : pendingValues.keySet() ) {
			String encrypted = pendingValues.get( field );
			EncryptedFields.writeField( object, field, encrypted );
		}
		pendingValues.clear();
	}

	/**
	 * Create a new entry in DAO with crypted values.
	 *
	 * @throws java.sql.SQLException
	 */
	@Override
	public int create(T t) throws SQLException {

		List<Field> encryptedFields = EncryptedFields.getEncryptedFields( t );
		boolean containsCryptedFields = !encryptedFields.isEmpty();

		if ( containsCryptedFields ) {
			encryptFields( t, encryptedFields );
		}
		int result;
		try {
			result = dao.create( t );
		} finally {
			if ( containsCryptedFields ) {
				restoreFields( t, encryptedFields );
			}
		}
		return result;
	}

	/**
	 * Delete record; no cryptographic transformation is needed.
	 *
	 * @throws java.sql.SQLException
	 */
	@Override
	public int delete(T t) throws SQLException {
		return dao.delete( t );
	}

	/**
	 * Delete entry by id.
	 * @throws java.sql.SQLException
	 */
	@Override
	public int deleteById(ID id) throws SQLException {
		return dao.deleteById( id );
	}

	/**
	 * @return The class that was used to create and initialize the dao.
	 */
	@Override
	public Class<T> getDataClass() {
		return dao.getDataClass();
	}

	@Override
	public int update( T t ) throws SQLException {

		List<Field> encryptedFields = EncryptedFields.getEncryptedFields( t );
		boolean containsCryptedFields = !encryptedFields.isEmpty();

		if ( containsCryptedFields ) {
			encryptFields( t, encryptedFields );
		}
		int result;
		try {
			result = dao.update( t );
		} finally {
			if ( containsCryptedFields ) {
				restoreFields( t, encryptedFields );
			}
		}
		return result;
	}
}
