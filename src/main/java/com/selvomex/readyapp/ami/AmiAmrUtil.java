package com.selvomex.readyapp.ami;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.FrequencyLicense;
import com.selvomex.readyapp.db.model.OrderCommandOption;
import com.selvomex.readyapp.order.OrderUtils;
import com.selvomex.readyapp.sync.RestSyncUtils;

import app.util.AppLog;
import f.b.b.crypto.dto.PackitFileDto;
import f.b.b.signing.SignedDataExtractor;
import com.selvomex.readyapp.error.ProtocolException;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Utility methods to support AMI/AMR and order/command options
 */
public class AmiAmrUtil
{
	private static final String TAG = "AmiAmrUtil";


	/**
	 * Used as the command type when building and as a switch case in parseCommandPayload, so it
	 * must stay a compile-time constant.
	 */
	public static final String SET_AMI_FREQUENCY_COMMAND = "SetAmiFrequency";

	/**
	 * @return A list all AMI/AMR payload validation topics
	 */
	public static List<String> getAllValidateTopics()
	{
		// These strings are matched exactly against the "topic" column of OrderCommandOption rows.
		return Arrays.asList( "ValidateExecutePayloadAmr",  "ValidateExecutePayloadAmi");
	}

	public static List<String> getAmiTopics()
	{
		return Arrays.asList( "ValidateExecutePayloadAmi");
	}

	public static List<String> getAmrTopics()
	{
		return Arrays.asList( "ValidateExecutePayloadAmr");
	}

	/**
	 * Queries the local database for at least one order command with an AMI topic.
	 *
	 * @param persistenceManager The DB manager
	 * @return <code>true</code> if the app has one or more AMI order options.
	 * @throws SQLException Thrown if there is errors with the query.
	 */
	public static boolean hasAmiCommandOptions( PersistenceManager persistenceManager ) throws SQLException
	{
		// Only whether a row exists matters, but every matching row is loaded to find out.
		QueryBuilder<OrderCommandOption, ?> qb = persistenceManager.getQueryBuilder( OrderCommandOption.class );
		Where<OrderCommandOption, ?> where = qb.where();
		where.in( "topic", getAmiTopics() );
		PreparedQuery<OrderCommandOption> prepare = where.prepare();
		List<OrderCommandOption> results = persistenceManager.getTypedDao( OrderCommandOption.class ).query( prepare );
		return results.size() > 0;
	}

	/**
	 * Queries the local database for at least one order command with an AMR topic.
	 *
	 * @param persistenceManager The DB manager
	 * @return <code>true</code> if the app has one or more AMR order options.
	 * @throws SQLException Thrown if there is errors with the query.
	 */
	public static boolean hasAmrCommandOptions( PersistenceManager persistenceManager ) throws SQLException
	{
		QueryBuilder<OrderCommandOption, ?> qb = persistenceManager.getQueryBuilder( OrderCommandOption.class );
		Where<OrderCommandOption, ?> where = qb.where();
		where.in( "topic", getAmrTopics() );
		PreparedQuery<OrderCommandOption> prepare = where.prepare();
		List<OrderCommandOption> results = persistenceManager.getTypedDao( OrderCommandOption.class ).query( prepare );
		return results.size() > 0;
	}

	/**
	 * Checks whether the app has synchronized within the cache retention period.
	 * @param persistenceManager The DB manager
	 * @return <code>true</code> if the app is synchronized, otherwise <code>false</code>
	 */
	public static boolean isSyncReady( PersistenceManager persistenceManager )
	{
		// True only if the last sync lies within AppConfig.cacheRetentionSec seconds.
		return RestSyncUtils.isSyncedWithin( persistenceManager, AppConfig.cacheRetentionSec, TimeUnit.SECONDS );
	}

	/**
	 * Checks the app's DB for any frequency licenses that are valid.
	 * @param persistenceManager The DB manager
	 * @return <code>true</code> if at least one license is valid, otherwise <code>false</code>
	 *
	 * @throws SQLException if the DB query fails
	 */
	public static boolean hasValidFrequencyLicense( PersistenceManager persistenceManager, SignedDataExtractor signedDataExtractor ) throws SQLException
	{
		List<FrequencyLicense> freqLicenses = persistenceManager.getTypedDao( FrequencyLicense.class )
				.queryForAll();
		// Stops at the first license that decrypts and is valid. Licenses with an unsupported
		// version or failed decryption are skipped and do not fail the whole check.
		for ( FrequencyLicense license :
				freqLicenses )
		{
			AmiFrequencyLicense decryptedLicense = decryptLicense(signedDataExtractor, license);
			if (null != decryptedLicense) {
				if (decryptedLicense.isValid()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Decrypts and deserializes a persisted FrequencyLicense to an AmiFrequencyLicense.
	 *
	 * @param signedDataExtractor Used to do the decryption.
	 * @param frequencyLicense The FrequencyLicense to decrypt.
	 * @return The decrypted AmiFrequencyLicense.
	 */
	public static AmiFrequencyLicense decryptLicense(SignedDataExtractor signedDataExtractor, FrequencyLicense frequencyLicense)
	{
		// Only version 1 is handled; any other version is logged and yields null.
		int version = frequencyLicense.licenseVersion;
		if (1 != version) {
			AppLog.logVerbose(TAG, "Unsupported EnvelopedDataVersion: " + version);
			return null;
		} else {
			try {
				byte[] decrypted = signedDataExtractor.extract(frequencyLicense.license);
				if (null != decrypted) {
					Gson deserializer = new Gson();
					// The decrypted bytes are turned into a string with the platform default
					// charset and then parsed as JSON.
					return deserializer.fromJson(new String(decrypted), AmiFrequencyLicense.class);
				}

			} catch( ProtocolException ex ) {
				// A ProtocolException is logged and the method returns null, so callers must
				// handle null.
				AppLog.logErrorWithThrowable(TAG, "Could not parse frequency license to AmiFrequencyLicense", ex);
			}
		}
		return null;
	}

	/**
	 * Decrypts and deserializes a persisted (base64) FrequencyLicense to an AmiFrequencyLicense.
	 *
	 * @param signedDataExtractor Used to do the decryption.
	 * @param licenseVersion The licence version.
	 *
	 * @param base64FrequencyLicense The FrequencyLicense to decrypt.
	 * @return The decrypted AmiFrequencyLicense.
	 */
	public static AmiFrequencyLicense decryptLicenseFromBase64(SignedDataExtractor signedDataExtractor, String licenseVersion, String base64FrequencyLicense)
	{
		// Here the version arrives as text and must equal "1"; the data is base64-decoded before
		// that check.
		byte[] encryptedData = Base64.decode(base64FrequencyLicense, Base64.NO_WRAP);
		if (!"1".equals(licenseVersion)) {
			AppLog.logVerbose(TAG, "Unsupported EnvelopedDataVersion: " + licenseVersion);
		} else {
			try {
				byte[] decrypted = signedDataExtractor.extract(encryptedData);
				if (null != decrypted) {
					Gson deserializer = new Gson();
					return deserializer.fromJson(new String(decrypted), AmiFrequencyLicense.class);
				}

			} catch( ProtocolException ex ) {
				AppLog.logErrorWithThrowable(TAG, "Could not parse frequency license to AmiFrequencyLicense", ex);
			}
		}
		return null;
	}

	/**
	 * Builds an OrderCommandOption that sets the AMI frequency of a meter.
	 *
	 * @param amiMeterSerialNumber The serial number of the AMI meter
	 * @param encryptedLicenseVersion The EnvelopedDataVersion of the set_frequency payload
	 * @param encryptedLicenseData The EnvelopedData of the set_frequency payload
	 * @param amiConfiguration The configuration stored as RelatedAmiConfiguration
	 *
	 * @return An OrderCommandOption that can be saved to db.
	 */
	public static OrderCommandOption buildSetAmiFrequencyCommand( String amiMeterSerialNumber, String encryptedLicenseVersion, byte[] encryptedLicenseData, PackitFileDto amiConfiguration )
	{
		SetAmiFrequencyPayload setFrequencyCommand = new SetAmiFrequencyPayload();
		setFrequencyCommand.envelopedDataVersion = encryptedLicenseVersion;
		// NO_WRAP keeps the base64 on one line, so it sits in a JSON string without embedded line
		// breaks.
		setFrequencyCommand.envelopedData = Base64.encodeToString(encryptedLicenseData, Base64.NO_WRAP);

		Gson gson = new Gson();
		String relatedAmiConfigJson = gson.toJson(amiConfiguration);
		// The configuration is JSON, then base64. parseCommandPayload reverses both steps for
		// SET_AMI_FREQUENCY_COMMAND.
		setFrequencyCommand.relatedAmiConfiguration = Base64.encodeToString(relatedAmiConfigJson.getBytes(), Base64.NO_WRAP);

		GsonBuilder serializer = new GsonBuilder();
		serializer.disableHtmlEscaping();
		String jsonPayload = serializer.create().toJson(setFrequencyCommand);

		// The command type must be SET_AMI_FREQUENCY_COMMAND so that parseCommandPayload can find
		// the related configuration later.
		return OrderUtils.createCommandOption(SET_AMI_FREQUENCY_COMMAND, amiMeterSerialNumber, jsonPayload, AmiAmrUtil.SET_AMI_FREQUENCY_COMMAND, "", ".*", ".*");
	}

	public static boolean isAmiTopic( String topic )
	{
		// Case-sensitive match against the AMI topic only; topic must not be null.
		return topic.equals( "ValidateExecutePayloadAmi" );
	}

	/**
	 * Returns null when no row has this _id, when the query fails (logged), or when the command
	 * type is not one parseCommandPayload knows.
	 */
	public static PackitFileDto loadOrderPayload( PersistenceManager databaseManager, int commandOptionId )
	{
		OrderCommandOption commandOption = null;
		PackitFileDto packitFile = null;

		try
		{
			commandOption = databaseManager.getTypedDao( OrderCommandOption.class )
				.queryForFirst( databaseManager.getQueryBuilder( OrderCommandOption.class )
					.where()
					.eq( "_id", commandOptionId )
					.prepare() );
		}
		catch( SQLException e )
		{
			AppLog.logErrorWithThrowable( TAG, "Error getting order command option", e );
		}

		if( commandOption == null )
		{
			return null;
		}
		packitFile = parseCommandPayload( commandOption.commandArgs, commandOption.commandType );
		return packitFile;
	}

	public static PackitFileDto parseCommandPayload( final String commandArgs, final String commandType )
	{
		PackitFileDto packitFile = null;
		// A switch on a null string throws NullPointerException, so commandType must be non-null.
		switch( commandType )
		{
			// Here the Payload field holds base64 of the JSON.
			case "ValidateExecutePayload":
				Gson deserializer = new Gson();
				ValidateExecutePayload dataCarrier = deserializer.fromJson( commandArgs, ValidateExecutePayload.class );
				deserializer = new Gson();
				packitFile = deserializer.fromJson( new String( Base64.decode( dataCarrier.payload, Base64.DEFAULT ) ), PackitFileDto.class );
				break;
			// The authenticated variant carries the JSON directly in Payload, without base64.
			case "ValidateExecuteAuthenticatedPayload":
				deserializer = new Gson();
				dataCarrier = deserializer.fromJson( commandArgs, ValidateExecutePayload.class );
				deserializer = new Gson();
				packitFile = deserializer.fromJson( dataCarrier.payload, PackitFileDto.class );
				break;
			// Only the related configuration is decoded; the enveloped license data is left
			// untouched.
			case SET_AMI_FREQUENCY_COMMAND:
				SetAmiFrequencyPayload amiFrequencyPayload = (new Gson()).fromJson(commandArgs, SetAmiFrequencyPayload.class);
				deserializer = new Gson();
				packitFile = deserializer.fromJson( new String( Base64.decode( amiFrequencyPayload.relatedAmiConfiguration, Base64.DEFAULT)), PackitFileDto.class);
				break;
			// Unknown command types yield null.
			default:
				break;
		}

		return packitFile;
	}
}
