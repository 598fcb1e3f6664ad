/*
 * Declares the exchanges with the sync server: login, a sync entry point, entity fetches,
 * delta-sync status and reference fetches, order download and execution, and uploads of local
 * changes. Every data call except login and clearCache takes the SyncTask it runs under. Each
 * upload returns nothing and declares IOException. No fetch declares a checked exception.
 */
package com.selvomex.readyapp.mapper;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.error.StatusCodeException;
import com.selvomex.readyapp.server.dto.ChangesData;
import com.selvomex.readyapp.server.dto.DeltaSyncReferencesData;
import com.selvomex.readyapp.server.dto.DeltaSyncStatusData;
import com.selvomex.readyapp.server.dto.FeaturesData;
import com.selvomex.readyapp.server.dto.FrequencyLicensesData;
import com.selvomex.readyapp.server.dto.GatewaysData;
import com.selvomex.readyapp.server.dto.GroupsData;
import com.selvomex.readyapp.server.dto.ImageFileData;
import com.selvomex.readyapp.server.dto.InfrastructuresData;
import com.selvomex.readyapp.server.dto.InfrastructuresUpdateData;
import com.selvomex.readyapp.server.dto.MTUConfigurationsData;
import com.selvomex.readyapp.server.dto.MTUInfoCodesData;
import com.selvomex.readyapp.server.dto.MeasurePointsData;
import com.selvomex.readyapp.server.dto.MeterDataPointSelvomexUniqueIdentificationsData;
import com.selvomex.readyapp.server.dto.MeterExchangeData;
import com.selvomex.readyapp.server.dto.MeterUpdatePackageFileData;
import com.selvomex.readyapp.server.dto.MeterUpdatePackagesData;
import com.selvomex.readyapp.server.dto.MetersData;
import com.selvomex.readyapp.server.dto.MetersUpdateData;
import com.selvomex.readyapp.server.dto.MobileDeviceData;
import com.selvomex.readyapp.server.dto.MtuMeterMapsData;
import com.selvomex.readyapp.server.dto.OrderCommandOptionsData;
import com.selvomex.readyapp.server.dto.OrderCommandOptionsDataV2;
import com.selvomex.readyapp.server.dto.OrderCommandStatusesData;
import com.selvomex.readyapp.server.dto.OrderCommandStatusesGroupedData;
import com.selvomex.readyapp.server.dto.OrderData;
import com.selvomex.readyapp.server.dto.OrderDataV2;
import com.selvomex.readyapp.server.dto.OrderExecutionData;
import com.selvomex.readyapp.server.dto.OrderExecutionResponseData;
import com.selvomex.readyapp.server.dto.OrderListData;
import com.selvomex.readyapp.server.dto.OrdersData;
import com.selvomex.readyapp.server.dto.OrdersDataV2;
import com.selvomex.readyapp.server.dto.ReceiptFileData;
import com.selvomex.readyapp.server.dto.VersionData;
import com.selvomex.readyapp.sync.PcSettings;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;

import java.io.IOException;

/**
 * Represents the data transfer API for exchanging data with the server.
 */
public interface ServerApi {

	/**
	 * Logs in to the server.
	 *
	 * @param persistence the persistence layer
	 * @param settings the settings providing the basic data for the login
	 * @return {@code true} if login was successful; {@code false} otherwise
	 */
	boolean login(PersistenceManager persistence, PcSettings settings, String deviceName, String deviceId);

	/**
	 * The only method declaring StatusCodeException and InterruptedException.
	 */
	public void sync(SyncTask syncTask) throws StatusCodeException, InterruptedException;
	
	/**
	 * The entity fetches from here to fetchGateways share one shape: a long token and an int skip,
	 * returning that entity's data type.
	 */
	MetersData fetchMeters(SyncTask syncTask, long token, int skip);

	GroupsData fetchGroups(SyncTask syncTask, long token, int skip);

	FrequencyLicensesData fetchFrequencyLicenses(SyncTask syncTask, long token, int skip);
	
	MTUConfigurationsData fetchMtuConfigurations(SyncTask syncTask, long token, int skip);

	InfrastructuresData fetchInfrastructures(SyncTask syncTask, long token, int skip);
	
	GatewaysData fetchGateways(SyncTask syncTask, long token, int skip);

	/*
	 * Delta sync references and status
	 */
	
	DeltaSyncReferencesData fetchMetersReferences(SyncTask syncTask, long token, int skip);
	
	/**
	 * Status fetches take only the task and all return DeltaSyncStatusData; the reference fetches
	 * beside them add a long token and a count.
	 */
	DeltaSyncStatusData fetchGatewaysSyncStatus(SyncTask syncTask);
	
	DeltaSyncStatusData fetchMetersSyncStatus(SyncTask syncTask);
	
	/**
	 * The count parameter is named nTake here, though some reference fetches name it skip.
	 */
	DeltaSyncReferencesData fetchGatewaysReferences(SyncTask syncTask, long token, int nTake);
	
	DeltaSyncStatusData fetchInfrastructuresSyncStatus(SyncTask syncTask);
	
	DeltaSyncReferencesData fetchInfrastructuresReferences(SyncTask syncTask, long token, int nTake);
	
	DeltaSyncStatusData fetchGroupsSyncStatus(SyncTask syncTask);
	
	DeltaSyncReferencesData fetchFrequencyLicensesReferences(SyncTask syncTask, long token, int nTake);
	
	DeltaSyncStatusData fetchFrequencyLicensesSyncStatus(SyncTask syncTask);
	
	DeltaSyncReferencesData fetchMtuConfigurationsReferences(SyncTask syncTask, long token, int nTake);
	
	DeltaSyncStatusData fetchMtuConfigurationsSyncStatus(SyncTask syncTask);
	
	/**
	 * Generic form of the per-entity reference fetches, which picks the entity by a string key
	 * instead of by method.
	 */
	DeltaSyncReferencesData fetchReferencesByKey(SyncTask syncTask, String key, long token, int nTake);
	
	DeltaSyncStatusData fetchMtuMeterMapsSyncStatus(SyncTask syncTask);
	
	/**
	 * Same as fetchReferencesByKey with an extra tokenKey string passed alongside the key.
	 */
	DeltaSyncReferencesData fetchReferencesDeltaByKey(SyncTask syncTask, String tokenKey, String key, long token, int nTake);
	
	DeltaSyncReferencesData fetchMtuMeterMapsReferences(SyncTask syncTask, long token, int nTake);

	DeltaSyncStatusData fetchMeasurePointsSyncStatus(SyncTask syncTask);

	DeltaSyncReferencesData fetchMeterDataPointIdentificationsReferences(SyncTask syncTask, long token, int nTake);

	DeltaSyncStatusData fetchMeterDataPointIdentificationsSyncStatus(SyncTask syncTask);

	DeltaSyncReferencesData fetchOrderCommandOptionsReferences(SyncTask syncTask, long token, int skip);

	/**
	 * Names no entity, unlike the per-entity status fetches, and returns the same
	 * DeltaSyncStatusData type.
	 */
	DeltaSyncStatusData fetchSyncStatus(SyncTask syncTask);

	/*
	 * Order sync
	 */
	
	OrdersData fetchOrders(SyncTask syncTask, String mobileDeviceId, long localTimeOfToSync, int maxBatchSize);
	
	/**
	 * Same parameters as fetchOrders but returns OrdersDataV2; the last parameter is named nTake
	 * here and maxBatchSize there.
	 */
	OrdersDataV2 fetchOrdersV2(SyncTask syncTask, String mobileDeviceId, long localTimeOfToSync, int nTake);
	

	/**
	 * The token is a String here, whereas the entity fetches take a long token.
	 */
	MobileDeviceData fetchMobileDevice(SyncTask syncTask, String token);
	
	void uploadChanges(SyncTask task, ChangesData changes) throws IOException;

	void uploadOrderCommandStatuses(SyncTask syncTask, OrderCommandStatusesData orderCommandStatuses) throws IOException;

	/**
	 * Downloads statuses in a grouped type per mobile device, while uploadOrderCommandStatuses
	 * sends the ungrouped OrderCommandStatusesData.
	 */
	OrderCommandStatusesGroupedData fetchOrderCommandStatusesGrouped(SyncTask syncTask, String mobileDeviceId, long token, int nTake);
	
	void uploadMeterExchanges(SyncTask syncTask, MeterExchangeData meterExchangeData) throws IOException;
	
	void uploadMetersUpdate(SyncTask syncTask, MetersUpdateData payload) throws IOException;

	/**
	 * MtuMeterMapsData is both sent here and returned by fetchMtuMeterMaps.
	 */
	void uploadMtuMeterMaps(SyncTask syncTask, MtuMeterMapsData payload) throws IOException;
	
	void uploadInfrastructures(SyncTask syncTask, InfrastructuresUpdateData payload) throws IOException;
	
	void uploadMtuInfoCodes(SyncTask syncTask, MTUInfoCodesData payload) throws IOException;
	
	/**
	 * The same identifications type is returned by fetchMeterDataPointIdentifications.
	 */
	void uploadMeterDataPointIdentifications(SyncTask syncTask, MeterDataPointSelvomexUniqueIdentificationsData payload) throws IOException;
	
	/**
	 * MTUConfigurationsData is both sent here and returned by fetchMtuConfigurations.
	 */
	void uploadMtuConfigurations(SyncTask syncTask, MTUConfigurationsData payload) throws IOException;

	/**
	 * Upload image file
	 * 
	 * @param id the file id
	 */
	void uploadImageFile(SyncTask syncTask, String id, ImageFileData payload)throws IOException;

	
	/**
	 * Takes no task and returns nothing.
	 */
	public void clearCache();

	FeaturesData fetchFeatures(SyncTask syncTask); 

	OrderCommandOptionsData fetchOrderCommandOptions(SyncTask syncTask, long token, int skip);
	
	DeltaSyncStatusData fetchOrderCommandOptionsSyncStatus(SyncTask syncTask);

	/**
	 * Same parameters as fetchOrderCommandOptions, returning the V2 data type.
	 */
	OrderCommandOptionsDataV2 fetchOrderCommandOptionsV2(SyncTask syncTask, long token, int skip);

	OrderListData fetchOrderList(SyncTask syncTask, long token, int skip);

	/**
	 * The file is selected by both a receipt file id and an order id.
	 */
	ReceiptFileData fetchReceiptFile(SyncTask syncTask, String receiptFileId, String orderId);
	
	MeterDataPointSelvomexUniqueIdentificationsData fetchMeterDataPointIdentifications(SyncTask syncTask, long token, int skip);

	VersionData fetchVersion(SyncTask syncTask);
	
	MtuMeterMapsData fetchMtuMeterMaps(SyncTask syncTask, long token, int skip);

	/**
	 * The only call that both sends a data object and returns a response type; like the uploads,
	 * it declares IOException.
	 */
	OrderExecutionResponseData executeOrder(SyncTask syncTask, OrderExecutionData orderExecution) throws IOException;
	
	/**
	 * Upload order to server
	 */
	void uploadOrder(SyncTask syncTask, OrderData orderData) throws IOException;
	
	/**
	 * Upload order to server
	 */
	void uploadOrderV2(SyncTask syncTask, OrderDataV2 orderDataV2) throws IOException;
	
	/**
	 * Takes a String token, a cutoff time in milliseconds and a count; its parameters use upper
	 * camel case, unlike the rest of the interface.
	 */
	MeasurePointsData fetchMeasurePoints(SyncTask syncTask, String mobileDeviceId, String token, long MinActualDateTimeToDownloadMilliSeconds, int Top) ;

	/**
	 * Takes only the task, like fetchSyncStatus, and returns the same type.
	 */
	DeltaSyncStatusData fetchSyncStatusCheck(SyncTask syncTask);
	
	/**
	 * Fetches one package by id; fetchMeterUpdatePackages lists packages and takes no token or
	 * count.
	 */
	MeterUpdatePackageFileData fetchMeterUpdatePackageFile(SyncTask syncTask, String meterUpdatePackageId);

	MeterUpdatePackagesData fetchMeterUpdatePackages(SyncTask syncTask);

	/**
	 * Exposes a sync id string; no method of this interface takes or returns it.
	 */
	public interface SyncIdHolder {
		String getSyncId();
	}

}
