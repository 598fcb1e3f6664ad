/*
 * ORMLite DAO contract for FormatSignatureDb rows keyed by Integer id.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.FormatSignatureDb;

public interface FormatSignatureDao extends Dao<FormatSignatureDb, Integer> {
}
