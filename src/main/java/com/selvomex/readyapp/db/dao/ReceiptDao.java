/*
 * DAO contract for Receipt entities with Integer ids, adding no methods.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.Receipt;

public interface ReceiptDao extends Dao<Receipt, Integer>
{
}
