/*
 * DAO contract for PresentationProperty entities with Integer ids, adding no methods.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.PresentationProperty;

public interface PresentationPropertyDao extends Dao<PresentationProperty, Integer>
{
}
