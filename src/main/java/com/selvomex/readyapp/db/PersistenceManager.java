/*
 * Single gateway to the app's storage. It hands out ORM DAOs, query builders and query helpers,
 * and decrypts fields through a StringCipher. It also cleans and wipes the database and reads and
 * writes typed settings by key. Query methods declare SQLException, and cleanDatabase reports its
 * result through a listener instead of returning one.
 */
package com.selvomex.readyapp.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.error.ResourceException;

import java.sql.SQLException;
import java.util.List;

/**
 * Database access plus typed key-value settings. loadKeys loads the keys with a password,
 * forgetKeys drops them, and hasStoredKeys reports whether stored keys exist.
 */
public interface PersistenceManager {
    StringCipher getCipher();
    boolean isOpen();
    void resetQrCodePreferences();
    Context getContext();
    /**
     * The outcome arrives through onCleanSucceeded or onCleanFailed on the given listener, not as
     * a return value.
     */
    void cleanDatabase(PersistenceListener listener);
    DatabaseHelper getHelper();
    void wipe();
    <T> List<T> queryWithBuilder(Class<T> clazz, QueryBuilder<T, ?> builderQuery) throws SQLException;
    <T> List<T> queryList(Class<T> clazz, PreparedQuery<T> preparedQuery) throws SQLException;
    <T> QueryBuilder<T, Integer> getQueryBuilder(Class<T> clazz) throws SQLException;
    <T> RecordDao<T, Integer> getDao(Class<T> clazz) throws SQLException;
    <D extends Dao<T, Integer>, T> D getTypedDao(Class<T> clazz) throws SQLException;
    void decryptFields(Object object);
    boolean hasStoredKeys();
    void forgetKeys();
    String getServerUrl();
    /**
     * Each setting type has a plain getter with a default, and some also have a separate OrDefault
     * form; both forms take the fallback value as an argument.
     */
    void setInt(String key, int value);
    int getInt(String key, int defaultValue);
    void setBoolean(String key, boolean value);
    boolean getBoolean(String key, boolean defaultValue);
    void setLong(String key, long value);
    long getLong(String key, long defaultValue);
    /**
     * Secure strings use their own setter and getter, apart from setString and getString.
     */
    void setSecureString(String key, String value);
    String getString(String key);
    /**
     * Takes the password and can signal failure either by returning false or by throwing
     * ResourceException.
     */
    boolean loadKeys(String password) throws ResourceException;
    int getIntOrDefault(String key, int defaultValue);
    boolean getBooleanOrDefault(String key, boolean defaultValue);
    String getSecureString(String key, String defaultValue);
    void setString(String key, String value);
    String getStringOrDefault(String key, String defaultValue);
    <T> List<T> queryListWithOption(Class<T> clazz, PreparedQuery<T> preparedQuery, boolean isList) throws SQLException;
	<T> List<T> queryWithBuilderOption(Class<T> clazz,
			QueryBuilder<T, ?> builderQuery, boolean isList) throws SQLException;

	/**
	 * Names the two result shapes; the Option query methods take a boolean isList instead of this
	 * enum.
	 */
	enum ResultType {
        MAP,
        LIST
    }

    void resetDeltaSyncSeqNos();

    /**
     * Notified when a cleanDatabase run succeeds or fails.
     */
    interface PersistenceListener {
        void onCleanSucceeded();
        void onCleanFailed();
    }
}
