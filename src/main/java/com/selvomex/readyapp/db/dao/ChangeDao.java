/*
 * ORMLite DAO contract for Change rows, keyed by Integer id.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.Change;

interface ChangeDao extends Dao<Change, Integer> {
}
