package com.selvomex.readyapp.installation.mtu;

import app.util.AppLog;

import com.selvomex.readyapp.db.model.MtuMeterMap;

/**
 * Decides whether a connected MTU's encodedOutputId and syncId fit the meter chosen for
 * installation.
 */
public class MtuValidator {

    public enum MtuStatus {
        MTU_OK, MTU_NEEDS_RESET, MTU_INVALID
    }


    /**
     * Validates if the provided mtu serialNumber, encodedOutputId and syncId are valid for the meter serialNumber.
     * <p> </p>
     * Status of the validation can be one of: MTU_OK, MTU_NEEDS_RESET or MTU_INVALID.
     *
     * @param currentMtuSerialNumber   The serial number of the connected MTU.
     * @param selectedMeterSerialNumber The serial number of the meter to validate against.
     * @param currentEncodedOutputId       The encodedOutputId to validate.
     * @param syncId                   The syncId to validate.
     * @param relation                 The known MTU to meter relation, may be null.
     * @return  Status for the given combination of encodedOutputId and syncId for the given meter serialNumber.
     */
    public static MtuStatus validateMtu(String currentMtuSerialNumber, String selectedMeterSerialNumber, String currentEncodedOutputId, int syncId, MtuMeterMap relation) {

        if(currentMtuSerialNumber == null){
            throw new IllegalArgumentException("Missing "+"currentMtuSerialNumber");
        }

        if(selectedMeterSerialNumber == null){
            throw new IllegalArgumentException("Missing "+"selectedMeterSerialNumber");
        }

        if(currentEncodedOutputId == null){
            throw new IllegalArgumentException("Missing "+"currentEncodedOutputId");
        }

        // There are two branches. An encodedOutputId equal to the meter serial number must come
        // with syncId 0. Any other encodedOutputId needs a non-zero syncId and a stored relation
        // that matches all four values.
        if(serialNumbersMatch(currentEncodedOutputId, selectedMeterSerialNumber)){

            AppLog.logInfo("MTUValidator", "EncodedOutputId matches meter serial number, so we need to validate syncId = 0");

            if(syncId == 0){
                AppLog.logInfo("MTUValidator", "SyncId is zero, all OK!");
                return MtuStatus.MTU_OK;
            }
            AppLog.logInfo("MTUValidator", "SyncId is ("+syncId+"), MTU needs to be reset");
            // A matching serial number with a non-zero syncId gives MTU_NEEDS_RESET, not
            // MTU_INVALID.
            return MtuStatus.MTU_NEEDS_RESET;

        }else{

            AppLog.logInfo("MTUValidator",  "EncodedOutputId does NOT match meter serial number, so we need to validate syncId != 0");

            if(syncId != 0){
                AppLog.logInfo("MTUValidator", "SyncId is not 0, so we validate the known relation");

                if(matchesKnownRelation(relation, currentMtuSerialNumber, currentEncodedOutputId, selectedMeterSerialNumber, syncId)) {
                    AppLog.logInfo("MTUValidator", "We know the current relation, all is ok");
                    return MtuStatus.MTU_OK;
                }
                AppLog.logInfo("MTUValidator", "Relation is invalid!");
                return MtuStatus.MTU_INVALID;
            }else{
                // SyncID = 0
                AppLog.logInfo("MTUValidator", "We do not know the current relation");
                // A foreign encodedOutputId with syncId 0 is invalid without looking at relation.
                return MtuStatus.MTU_INVALID;
            }
        }

    }

    /**
     * Returns true only if relation is non-null and all four values equal it. Checks stop at the
     * first mismatch, so only that one is logged.
     */
    static boolean matchesKnownRelation(MtuMeterMap relation, String currentMtuSerialNumber, String encodedOutputId, String selectedMeterSerialNumber, int syncId) {

        if (relation == null) return false;

        // The stored value is compared as the text from String.valueOf, so the connected serial
        // must match that text exactly.
        if (!currentMtuSerialNumber.equals(String.valueOf(relation.mtuSerialNumber))) {
            AppLog.logInfo("MTUValidator", String.format("MTU serial number: %s did not match expected: %s", currentMtuSerialNumber, String.valueOf(relation.mtuSerialNumber)));
            return false;
        }

        // equals is called on the argument, so a null stored meter serial number gives a mismatch
        // instead of an exception.
        if (!selectedMeterSerialNumber.equals(relation.meterSerialNumber)) {
            AppLog.logInfo("MTUValidator",  String.format("Meter serial number: %s did not match expected: %s", selectedMeterSerialNumber, relation.meterSerialNumber));
            return false;
        }

        if (!encodedOutputId.equals(relation.mtuEncodedOutputId)) {
            AppLog.logInfo("MTUValidator",  String.format("MTU encodedOutputId: %s did not match expected: %s", encodedOutputId, relation.mtuEncodedOutputId));
            return false;
        }

        if (syncId != relation.mtuSyncId) {
            AppLog.logInfo("MTUValidator",  String.format("MTU syncId: %s did not match expected: %s", String.valueOf(syncId), String.valueOf(relation.mtuSyncId)));
            return false;
        }

        return true;
    }

    /**
     * The comparison is exact and case-sensitive, with no trimming. A null argument throws
     * IllegalArgumentException.
     */
    public static boolean serialNumbersMatch(String encodedOutputId, String meterSerialNumber) {

        if(encodedOutputId == null){
            throw new IllegalArgumentException("Missing "+"encodedOutputId");
        }

        if(meterSerialNumber == null){
            throw new IllegalArgumentException("Missing "+"serialNumber");
        }

        return encodedOutputId.equals(meterSerialNumber);

    }
}
