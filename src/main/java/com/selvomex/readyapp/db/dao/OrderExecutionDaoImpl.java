/*
 * ORMLite DAO for OrderExecution that deletes an execution's dependent rows before the execution
 * itself. cascadeDelete removes register values, then meter order statuses, info codes and logger
 * register values linked to the execution id. Each step is a raw DELETE built by the matching DAO
 * and run through updateRaw. Both delete and deleteById run the cascade before they call the base
 * class delete.
 */
package com.selvomex.readyapp.db.dao;

import android.provider.BaseColumns;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.InfoCodeDb;
import com.selvomex.readyapp.db.model.LoggerRegisterValue;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.OrderExecution;
import com.selvomex.readyapp.db.model.RegisterValue;

import java.sql.SQLException;

public class OrderExecutionDaoImpl extends BaseDaoImpl<OrderExecution, Integer> implements OrderExecutionDao
{
	private final MeterOrderStatusDao mMeterOrderStatusDao;
	private final InfoCodeDao mInfoCodeDao;
	private final LoggerRegisterValueDao mLoggerRegisterValueDao;
	private final RegisterValueDao mRegisterValueDao;

	public OrderExecutionDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super( connectionSource, OrderExecution.class );
		mMeterOrderStatusDao = DaoManager.createDao( connectionSource, MeterOrderStatus.class );
		mInfoCodeDao = DaoManager.createDao( connectionSource, InfoCodeDb.class );
		mLoggerRegisterValueDao = DaoManager.createDao( connectionSource, LoggerRegisterValue.class );
		mRegisterValueDao = DaoManager.createDao( connectionSource, RegisterValue.class );
	}

	private void cascadeDelete(int id) throws SQLException
	{
		final QueryBuilder<MeterOrderStatus, Integer> subQb = mMeterOrderStatusDao.queryBuilder();
		// This subquery selects the _ID of every meter order status for the execution. It is
		// embedded in the register value delete below rather than run alone, so no rows are loaded
		// into memory.
		subQb.selectColumns( BaseColumns._ID ).where().eq( "order_exection_id", id );
		final StatementBuilder<RegisterValue, Integer> valueSb = mRegisterValueDao.deleteBuilder();
		valueSb.where().in( "meter_order_status_id", subQb );
		updateRaw( valueSb.prepareStatementString() );

		// The statuses are deleted only after the register values, because the subquery above
		// finds those values through the status rows.
		final StatementBuilder<MeterOrderStatus, Integer> statusSb = mMeterOrderStatusDao.deleteBuilder();
		statusSb.where().eq( "order_exection_id", id );
		updateRaw( statusSb.prepareStatementString() );
		final StatementBuilder<InfoCodeDb, Integer> infoCodeSb = mInfoCodeDao.deleteBuilder();
		infoCodeSb.where().eq( "order_execution_id", id );
		updateRaw( infoCodeSb.prepareStatementString() );
		final StatementBuilder<LoggerRegisterValue, Integer> loggerRegisterSb = mLoggerRegisterValueDao.deleteBuilder();
		loggerRegisterSb.where().eq( "order_exection_id", id );
		updateRaw( loggerRegisterSb.prepareStatementString() );
	}

	@Override
	public int delete( OrderExecution execution ) throws SQLException
	{
		// The cascade runs first, so an SQLException there leaves the execution row undeleted.
		cascadeDelete( execution.id );
		return super.delete( execution );
	}

	@Override
	public int deleteById( Integer id ) throws SQLException
	{
		cascadeDelete( id );
		return super.deleteById( id );
	}
}
