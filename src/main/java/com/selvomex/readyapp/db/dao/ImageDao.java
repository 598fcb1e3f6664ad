/*
 * ORMLite DAO contract for Image rows keyed by Integer id.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.Image;

public interface ImageDao extends Dao<Image, Integer> {
}
