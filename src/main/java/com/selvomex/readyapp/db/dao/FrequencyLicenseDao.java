/*
 * ORMLite DAO contract for FrequencyLicense rows keyed by Integer id.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.FrequencyLicense;

public interface FrequencyLicenseDao extends Dao<FrequencyLicense, Integer> {
}
