/*
 * Owns the app database and its encryption keys, and wraps the app's SharedPreferences. loadKeys
 * derives the database key from the user's password, creating and storing a new key set in the
 * preference file named by getPreferencesName when none exists, and sets the cipher that the
 * encrypted reads and writes depend on; forgetKeys and wipe drop it again. Records read through
 * getTypedDao come back as stored and are decrypted in place by decryptFields or the queryList
 * methods, while getDao wraps a DAO with a fresh cipher. Values in the general preference file are
 * either encrypted strings or plain values, and each must be read back by its matching getter.
 */
package com.selvomex.readyapp.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.db.convert.AesStringCipher;
import com.selvomex.readyapp.db.convert.CachingStringCipher;
import com.selvomex.readyapp.db.convert.CryptoCache;
import com.selvomex.readyapp.db.convert.CryptoUtils;
import com.selvomex.readyapp.db.convert.EncryptedFields;
import com.selvomex.readyapp.db.convert.EncryptingDao;
import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.error.ResourceException;

import app.util.AppLog;

import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * {@code PersistenceManager} implementation.
 * <p>
 * Handles encryption and decryption of database records and preferences.
 * <p>
 * The keys for the database are stored in the preference file
 * named by {@link #getPreferencesName()}.
 */
public class PersistenceManager2 implements PersistenceManager {

    // Crypto context
    protected final CryptoCache byteCache = new CryptoCache(1048576);

    protected final Context context;

    /**
     * Built in the constructor with this manager passed in; its resetDatabase is what wipe and the
     * clean task use to empty the database.
     */
    protected final DatabaseHelper databaseHelper;

    /**
     * A non-null cipher is what isOpen reports. loadKeys sets it, and forgetKeys clears it.
     */
    protected AesStringCipher cipher;
    /**
     * Caching wrapper around cipher over the shared byteCache; the queryList methods and
     * decryptFields decrypt through it, and like cipher it is null until loadKeys succeeds.
     */
    protected CachingStringCipher encryptionContext;

    /**
     * Set by each CleanDatabaseTask's constructor and cleared after a task reports, so if two
     * cleans overlap, the first task to finish calls the listener of the most recently started one
     * and the other task calls no one.
     */
    protected PersistenceListener listener;
    protected CleanDatabaseTask cleanTask;

    /**
     * loadKeys may load a key only while this is true. It is reset by a failed load or by
     * forgetKeys, so a second loadKeys call in between throws.
     */
    protected boolean passwordChangeIdle = true;
    /**
     * Preference keys in the general app file that resetDeltaSyncSeqNos sets to 0; their letter
     * case differs between entries and each key is used exactly as written.
     */
    private final String[] deltaSyncSeqNoKeys = {
            "delta_sync_update_seq_no_groups",
            "delta_sync_update_seq_no_gateway",
            "delta_sync_update_seq_no_measure_points",
            "delta_sync_update_seq_no_stock_meters",
            "DELTA_SYNC_UPDATE_SEQ_NO_ORDERS",
            "DELTA_SYNC_UPDATE_SEQ_NO_ORDER_COMMAND_STATUSES",
            "delta_sync_update_seq_no_command_options",
            "delta_sync_update_seq_no_frequency_licenses",
            "DELTA_SYNC_UPDATE_SEQ_NO_INFRASTRUCTURES",
            "delta_sync_update_seq_no_mtu_configurations",
            "delta_sync_update_seq_no_meter_gateway_relations",
            "delta_sync_update_seq_no_mtu_meter_map"
    };

    /**
     * Constructs a persistence manager for the named database.
     */
    public PersistenceManager2(Context context, String databaseName) {
        this.context = context;
        this.databaseHelper = new DatabaseHelper(context, databaseName, this);
    }

    @Override
    public <D extends Dao<T, Integer>, T> D getTypedDao(Class<T> clazz) throws SQLException {
        // Returns the plain ORMLite DAO: records come back with their fields as stored, so callers
        // decrypt them with decryptFields, as the repository classes do.
        return this.databaseHelper.getDao(clazz);
    }

    @Override
    public <T> RecordDao<T, Integer> getDao(Class<T> clazz) throws SQLException {
        // Each call builds a new EncryptingDao around a new cipher from getCipher.
        return new EncryptingDao<>(getTypedDao(clazz), getCipher());
    }

    @Override
    public <T> QueryBuilder<T, Integer> getQueryBuilder(Class<T> clazz) throws SQLException {
        return getTypedDao(clazz).queryBuilder();
    }

    @Override
    public boolean isOpen() {
        return cipher != null;
    }

    @Override
    public boolean hasStoredKeys() {
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        String salt = prefs.getString("salt", null);
        String iv = prefs.getString("iv", null);
        String password = prefs.getString("enc_password", null);
        String databasePassword = prefs.getString("db_password", null);
        // All four entries must be present; this is the same test loadOrCreateCipher uses to
        // choose between loading and creating keys, so a partial set counts as no keys.
        if (salt == null || iv == null || password == null || databasePassword == null) {
            return false;
        }
        return true;
    }

    @Override
    public void forgetKeys() {
        // Forget the current keys
        passwordChangeIdle = true;
        // Only the in-memory keys are dropped. The stored entries stay, so the next loadKeys call
        // can reload them with the same password.
        cipher = null;
        encryptionContext = null;
    }

    @Override
    public void resetDeltaSyncSeqNos() {
        resetDeltaSyncSeqNos(true);
    }

    @Override
    public DatabaseHelper getHelper() {
        return this.databaseHelper;
    }

    @Override
    public boolean loadKeys(String password) throws ResourceException {
        if (!passwordChangeIdle) {
            throw new ResourceException("Changing password is not supported");
        }
        passwordChangeIdle = false;
        // A null result means stored keys exist but the password did not reproduce the stored
        // encrypted password; the flag is set back so the caller can try again with another
        // password.
        cipher = loadOrCreateCipher(password);
        if (cipher == null) {
            passwordChangeIdle = true;
            return false;
        }
        // This shares byteCache with every cipher returned by getCipher.
        encryptionContext = new CachingStringCipher(cipher, byteCache);
        return true;
    }

    @Override
    public StringCipher getCipher() {
        // Throws when no keys are loaded, which is why getDao and anything built on it need a
        // successful loadKeys first.
        if (this.cipher == null) {
            throw new RuntimeException("Password not set");
        }
        // Each call returns a new wrapper around a new AesStringCipher built from the loaded one,
        // so callers never receive the cipher field itself.
        return new CachingStringCipher(new AesStringCipher(this.cipher), byteCache);
    }

    private AesStringCipher loadOrCreateCipher(String password) {
        // Load an existing key or create a new one
        AesStringCipher keyCipher;
        // Stored keys have two layers: a generated AES database key, Base64-encoded and encrypted
        // with a cipher derived from the user password, plus the password encrypted with itself
        // for checking. The returned cipher uses the database key as its password with the stored
        // salt and IV.
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        String encodedSalt = prefs.getString("salt", null);
        String encodedIv = prefs.getString("iv", null);
        String encryptedPassword = prefs.getString("enc_password", null);
        String encryptedKey = prefs.getString("db_password", null);
        // A partial set of entries falls to the create branch, which overwrites all four with a
        // new key set.
        if (encodedSalt != null && encodedIv != null && encryptedPassword != null && encryptedKey != null) {
            // Decode the salt and IV values
            byte[] salt = CryptoUtils.decodeBase64(encodedSalt);
            byte[] iv = CryptoUtils.decodeBase64(encodedIv);

            keyCipher = new AesStringCipher(salt, iv, password);
            // The password check relies on encrypt giving the same output for the same salt, IV
            // and password: re-encrypting the entered password must reproduce the stored
            // enc_password.
            String userKeyEnc = keyCipher.encrypt(password);

            // If the encrypted password does not match, retry with an iteration count of 100
            if (!userKeyEnc.equals(encryptedPassword)) {
                // The second attempt passes an explicit iteration count of 100; if that also
                // fails, the password is wrong and null is returned without touching the
                // preferences.
                keyCipher = new AesStringCipher(salt, iv, password, 100);
                userKeyEnc = keyCipher.encrypt(password);
                if (!userKeyEnc.equals(encryptedPassword)) {
                    return null;
                }
                // password now holds the decrypted database key, and the data cipher keeps the
                // iteration count of 100 that verified the password.
                password = keyCipher.decrypt(encryptedKey);
                keyCipher = new AesStringCipher(salt, iv, password, 100);
            } else {
                password = keyCipher.decrypt(encryptedKey);
                // The data cipher uses the constructor's default iteration count, the same one
                // that verified the password.
                keyCipher = new AesStringCipher(salt, iv, password);
            }
        } else {
            // Create a cipher with a salt and IV specific to the password
            keyCipher = new AesStringCipher(password);

            // Encode the salt and IV values
            encodedSalt = CryptoUtils.encodeBase64(keyCipher.getSalt());
            encodedIv = CryptoUtils.encodeBase64(keyCipher.getIv());

            // Encrypt the user password
            encryptedPassword = keyCipher.encrypt(password);

            // Generate and encode the new database key
            try {
                // The new database key replaces password, so from here on that variable holds the
                // key text, not the user's password.
                password = Base64.encodeToString(CryptoUtils.generateAesKey().getEncoded(), Base64.DEFAULT);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("AES not found");
            }

            // Encrypt the database key
            encryptedKey = keyCipher.encrypt(password);

            // Create a cipher with the same salt and IV for the database key
            keyCipher = new AesStringCipher(keyCipher.getSalt(), keyCipher.getIv(), password);

            // Store the salt, IV, encrypted password and encrypted database key
            prefs.edit()
                    .putString("salt", encodedSalt)
                    .putString("iv", encodedIv)
                    .putString("enc_password", encryptedPassword)
                    .putString("db_password", encryptedKey)
                    .apply();
        }

        // apply writes the entries in the background, but the in-memory preferences update at
        // once, so hasStoredKeys in this process already sees the new set.
        return keyCipher;
    }

    @Override
    public <T> List<T> queryWithBuilder(Class<T> clazz, QueryBuilder<T, ?> queryBuilder) throws SQLException {
        // Defaults useDeviceEncryption to true, as queryList does, while decryptFields(Object)
        // defaults it to false.
        return queryWithBuilderOption(clazz, queryBuilder, true);
    }

    @Override
    public <T> List<T> queryWithBuilderOption(Class<T> clazz, QueryBuilder<T, ?> queryBuilder, boolean useDeviceEncryption) throws SQLException {
        if (cipher == null || encryptionContext == null) {
            new ArrayList<>();
        }
        // Preparing the builder and delegating means queryListWithOption's key check decides the
        // outcome: with no keys loaded the caller gets an empty list.
        return this.queryListWithOption(clazz, queryBuilder.prepare(), useDeviceEncryption);
    }

    @Override
    public <T> List<T> queryList(Class<T> clazz, PreparedQuery<T> preparedQuery) throws SQLException {
        return this.queryListWithOption(clazz, preparedQuery, true);
    }

    @Override
    public <T> List<T> queryListWithOption(Class<T> clazz, PreparedQuery<T> preparedQuery, boolean useDeviceEncryption)
            throws SQLException {
        if (cipher == null || encryptionContext == null) {
            // Without loaded keys the query is not run at all and an empty list is returned, so a
            // locked manager looks like an empty table here.
            return new ArrayList<>();
        }
        Dao<T, Integer> dao = getTypedDao(clazz);
        List<T> list = dao.query(preparedQuery);
        // Results are decrypted in place through encryptionContext, and only when the class
        // declares encrypted fields.
        if (EncryptedFields.hasEncryptedFields(clazz)) {
            for (T t : list) {
                EncryptedFields.decryptFields(encryptionContext, t, useDeviceEncryption);
            }
        }
        return list;
    }

    @Override
    public void decryptFields(Object object) {
        decryptFields(object, false);
    }

    public void decryptFields(Object object, boolean useDeviceEncryption) {
        // Both checks return silently, so calling this before loadKeys leaves the object's fields
        // as stored rather than failing.
        if (cipher == null || encryptionContext == null) {
            return;
        }
        if (object == null) {
            return;
        }
        EncryptedFields.decryptFields(encryptionContext, object, useDeviceEncryption);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void wipe() {
        try {
            // commit is synchronous, so the key entries are gone before the in-memory keys are
            // dropped and the database is reset. The next loadKeys call creates a new key set.
            context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE).edit().clear().commit();
            // The general app preference file is cleared too, removing server settings, delta sync
            // sequence numbers and secure values along with everything else.
            context.getSharedPreferences("com.selvomex.readyapp", Context.MODE_PRIVATE).edit().clear().commit();

            forgetKeys();

            getHelper().resetDatabase();
        } catch (Exception e) {
            // Errors are only logged, so wipe never throws.
            AppLog.logError("Persistencemanager", "Error cleaning database", e);
        }
    }

    @Override
    public void resetQrCodePreferences() {
        try {
            // Only the server and web-socket connection entries are removed; key entries and other
            // settings stay. apply writes in the background, and any error is logged, not thrown.
            SharedPreferences.Editor editor = context.getSharedPreferences("com.selvomex.readyapp", Context.MODE_PRIVATE).edit();

            // Server related
            editor.remove("server_host_name");
            editor.remove("server_ip_address_1");
            editor.remove("server_ip_address_2");
            editor.remove("server_ip_address_3");
            editor.remove("server_port");
            editor.remove("server_discovery_port");
            editor.remove("server_utility_name");
            editor.remove("server_path");
            editor.remove("server_ssl_fingerprint");
            editor.remove("server_token");
            editor.remove("ws_host_name");
            editor.remove("ws_ssl_fingerprint");
            editor.remove("ws_server_id");
            editor.remove("ws_mobile_id");
            editor.remove("ws_net_id");
            editor.remove("ws_encryption_key");

            editor.apply();
        } catch (Exception e) {
            AppLog.logError("Persistencemanager", "Error resetting QR code preferences", e);
        }
    }

    public void resetDeltaSyncSeqNos(boolean asynchronous) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.selvomex.readyapp", Context.MODE_PRIVATE).edit();
        for (String key : deltaSyncSeqNoKeys) {
            // Sequence numbers are written as longs, so they are read back with getLong.
            editor.putLong(key, 0);
        }
        // apply returns at once and writes in the background, while commit blocks until the write
        // is done; the no-argument overload uses apply.
        if (asynchronous) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    @Override
    public String getServerUrl() {
        try {
            // Each part comes from getSecureString, so without loaded keys every part falls back
            // to "" and the result is the scheme followed by "://:/".
            return AppConfig.urlScheme + "://" + getSecureString("server_host_name", "") + ":" + getSecureString("server_port", "") + "/" + getSecureString("server_path", "");
        } catch (Exception e) {
            // Any failure while reading or decrypting is only logged, and an empty string is
            // returned.
            AppLog.logVerbose("Persistencemanager", e.getMessage());
        }
        return "";
    }

    @Override
    public String getSecureString(String key, String defaultValue) {
        String encryptedValue;
        try {
            SharedPreferences preferences = context.getSharedPreferences("com.selvomex.readyapp", Context.MODE_PRIVATE);
            encryptedValue = preferences.getString(key, null);
            // A missing entry, or one stored as another type (getString then throws
            // ClassCastException, caught below), yields defaultValue.
            if (encryptedValue == null) {
                return defaultValue;
            }
        } catch (Exception e) {
            return defaultValue;
        }
        String value = defaultValue;
        // With no keys loaded the stored value is not decrypted and defaultValue is returned even
        // though an entry exists; decryption errors are not caught here.
        if (cipher != null) {
            value = cipher.decrypt(encryptedValue);
        }
        return value;
    }

    @Override
    public String getString(String key) {
        SharedPreferences preferences = context.getSharedPreferences("com.selvomex.readyapp", Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }

    @Override
    public void setSecureString(String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("com.selvomex.readyapp", Context.MODE_PRIVATE);
        if (value == null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key).apply();
        } else {
            // A non-null value is encrypted with cipher directly, so it needs keys loaded by
            // loadKeys; the null branch above removes the entry and needs no keys.
            String encryptedValue = cipher.encrypt(value);
            preferences.edit().putString(key, encryptedValue).apply();
        }
    }

    @Override
    public int getInt(String key, int defaultValue) {
        String encryptedValue;
        try {
            SharedPreferences preferences = context.getSharedPreferences("com.selvomex.readyapp", Context.MODE_PRIVATE);
            encryptedValue = preferences.getString(key, null);
            if (encryptedValue == null) {
                return defaultValue;
            }
        } catch (Exception e) {
            return defaultValue;
        }
        int value = defaultValue;
        if (cipher != null) {
            // The decrypted text must be a decimal integer such as "42"; other text throws
            // NumberFormatException, which is outside the try and reaches the caller.
            value = Integer.parseInt(cipher.decrypt(encryptedValue));
        }
        return value;
    }

    @Override
    public void setInt(String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences("com.selvomex.readyapp", Context.MODE_PRIVATE);
        // Stored as a plain int, so read it with getIntOrDefault: getInt expects an encrypted
        // string and returns its default for this entry, because getString throws
        // ClassCastException on an int.
        preferences.edit().putInt(key, value).apply();
    }

    @Override
    public void setLong(String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences("com.selvomex.readyapp", Context.MODE_PRIVATE);
        preferences.edit().putLong(key, value).apply();
    }

    @Override
    public long getLong(String key, long defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences("com.selvomex.readyapp", Context.MODE_PRIVATE);
        try {
            // An entry of another type throws ClassCastException, which is logged and turned into
            // defaultValue.
            return preferences.getLong(key, defaultValue);
        } catch (ClassCastException e)
        {
            AppLog.logVerbose("Persistencemanager", "Failed to get long preference, using default value");
        }
        return defaultValue;
    }

    @Override
    public int getIntOrDefault(String key, int defaultValue) {
        int value = defaultValue;
        SharedPreferences preferences = context.getSharedPreferences("com.selvomex.readyapp", Context.MODE_PRIVATE);
        try {
            // A non-int entry, such as an encrypted string from setSecureString, yields
            // defaultValue in the same way as getLong.
            value = preferences.getInt(key, defaultValue);
        } catch (ClassCastException e)
        {
            AppLog.logVerbose("Persistencemanager", "Failed to get int preference, using default value");
        }

        return value;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        String encryptedValue;
        try {
            SharedPreferences preferences = context.getSharedPreferences("com.selvomex.readyapp", Context.MODE_PRIVATE);
            encryptedValue = preferences.getString(key, null);
            if (encryptedValue == null) {
                return defaultValue;
            }
        } catch (Exception e) {
            return defaultValue;
        }
        boolean value = defaultValue;
        if (cipher != null) {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
            // decrypted text reads as false, not as defaultValue.
            value = Boolean.parseBoolean(cipher.decrypt(encryptedValue));
        }
        return value;
    }

    @Override
    public void setBoolean(String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("com.selvomex.readyapp", Context.MODE_PRIVATE);
        // This is stored unencrypted, so read it with getBooleanOrDefault, not getBoolean.
        preferences.edit().putBoolean(key, value).apply();
    }

    @Override
    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences("com.selvomex.readyapp", Context.MODE_PRIVATE);
        // Reads the plain boolean that setBoolean writes; an encrypted string under the key throws
        // ClassCastException, which is not caught here.
        return preferences.getBoolean(key, defaultValue);
    }

    @Override
    public void setString(String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("com.selvomex.readyapp", Context.MODE_PRIVATE);
        if (value == null) {
            // null removes the entry; other values are stored as plain text, unlike
            // setSecureString.
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    @Override
    public String getStringOrDefault(String key, String defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences("com.selvomex.readyapp", Context.MODE_PRIVATE);
        return preferences.getString(key, defaultValue);
    }

    @Override
    public void cleanDatabase(PersistenceListener listener) {
        // Each call replaces cleanTask with a new task; the work runs on a background thread and
        // the listener hears the result when it ends.
        cleanTask = new CleanDatabaseTask(listener);
        cleanTask.execute();
    }

    /**
     * Gets the name of the preference file that holds the keys
     * for this database.
     */
    protected String getPreferencesName() {
        // Subclasses can override this to keep their keys in a separate preference file; the
        // general settings always use the fixed app preference file.
        return "persistence";
    }

    // Resets the database and clears the server and sync preferences
    public class CleanDatabaseTask extends AsyncTask<Void, Void, Boolean> {

        public CleanDatabaseTask(PersistenceListener listener) {
            // The listener is kept on the outer manager rather than in the task, so starting
            // another clean replaces it.
            PersistenceManager2.this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            try {
                // The database is reset while the keys stay loaded, so isOpen does not change.
                getHelper().resetDatabase();

                resetQrCodePreferences();
                resetDeltaSyncSeqNos();

                // Passing null takes the remove branch of setSecureString, so these two entries
                // are removed even without loaded keys.
                setSecureString("license_meter_readings_enabled", null);
                setSecureString("ready_manager_version", null);
            } catch (Exception e) {
                AppLog.logError("Persistencemanager", "Failed to clean database", e);
                // Any exception, including one from resetDatabase, ends the task with false, and
                // the steps after the failing one are skipped.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; the listener is cleared after one callback so it is not
            // called a second time.
            if (listener != null) {
                if (result) {
                    listener.onCleanSucceeded();
                } else {
                    listener.onCleanFailed();
                }
                listener = null;
            }
        }
    }
}
